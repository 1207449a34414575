package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;

/** Job 2 of issue 9: register an account from the login form, then log in with it. */
public class RegisterTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void registerThenLogInAndTheNameIsTakenAfterwards() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[0]);
        Accounts.startToMenu(HTTP, PING);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("logon");
        Accounts.focus("reg");
        Phone.press(Phone.FIRE);
        FormElement reg = Accounts.waitForForm("login");
        // offered a random name of seven digits, the same as password, with the focus on the button
        String name = reg.findByName("name").getText();
        assertEquals(7, name.length());
        assertEquals("sub", reg.getFocused().getName());
        Accounts.type("password", "5150");
        Accounts.type("password1", "5150");
        Accounts.focus("sub");
        Phone.press(Phone.FIRE);

        FormElement done = Accounts.waitForForm("lo1");
        assertEquals(name, done.findByName("usern").getText());
        assertEquals("5150", done.findByName("passw").getText());
        Accounts.focus("ok");
        Phone.press(Phone.FIRE); // log in with the new account
        Accounts.waitForForm("ss");

        // the same name again
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("login");
        Accounts.focus("sub");
        Phone.press(Phone.FIRE);
        assertEquals("Имя " + name + " уже занято.", Accounts.message());
    }
}
