package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 20, job 1: "Сменить героя" of the in-game menu leaves the world to the role list, which
 * stays until the user acts (the wait box of the world used to close it after 6 s); a role created
 * there and another role picked there are entered.
 */
public class ChangeHeroTest {

    @Test
    public void theRoleListStaysAndItsRolesAreEntered() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        backToTheRoleList();
        Thread.sleep(6500);
        assertEquals("sr", Phone.topForm());

        Accounts.focus("creat");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cr");
        Accounts.type("name", "77");
        Accounts.focus("j1");
        Phone.press(Phone.FIRE);
        InWorld.waitForLog("enters with role 77");
        InWorld.waitForWorld();

        backToTheRoleList();
        Accounts.focus("p:0");
        Phone.press(Phone.FIRE);
        InWorld.waitForLog("enters with role Hero");
        InWorld.waitForWorld();
        assertEquals(2, InWorld.logCount("Hero has loaded the scene"));
    }

    /** "Сменить героя" of the in-game menu (left soft key), up to the role list. */
    static void backToTheRoleList() throws InterruptedException {
        InWorld.press(Phone.SOFT_LEFT);
        Accounts.waitForForm("mm");
        Forms.run("g:exit:1");
        Accounts.waitForForm("sr");
    }

    /** Fire on the role list's first row: Hero enters the world a second time. */
    static void enterAgain() throws InterruptedException {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the role entered again", new Phone.Condition() {
            public boolean holds() {
                return InWorld.logCount("Hero has loaded the scene") == 2;
            }
        }, 10000);
        InWorld.waitForWorld();
    }
}
