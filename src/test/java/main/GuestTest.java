package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.TargetSelector;

/**
 * Job 3 of issue 9: a guest picks a server from the visitor list and logs in without an account
 * (261); in the world the guest registers a name of its own (263, 264).
 */
public class GuestTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void guestFromVisitorListThenRegisters() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[0]);
        final GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("logon");
        Accounts.focus("guest");
        Phone.press(Phone.FIRE);
        FormElement list = Accounts.waitForForm("vs");
        assertEquals("the row of sub-game 1", "1", list.getFocused().getName());
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("creatSc");
        Phone.press(Phone.FIRE);

        // a guest has no role yet
        Accounts.waitForForm("cr");
        Accounts.type("name", "66");
        Accounts.focus("j0");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the guest in the world", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 4 && GameCanvas.subState != 1 && (TargetSelector.current.flags & 0x1000) != 0;
            }
        }, 15000);
        // the server answers the client's 514 once it is in, and the answer closes open forms
        InWorld.waitForWorld();

        // the registration form (g:guestReg of the game's forms)
        canvas.onEvent(null, "g:guestReg");
        FormElement reg = Accounts.waitForForm("login");
        // offered a random name, the same as password, with the focus on the button
        String name = reg.findByName("name").getText();
        assertEquals(name, reg.findByName("password").getText());
        assertEquals("sub", reg.getFocused().getName());
        Phone.press(Phone.FIRE);
        assertEquals("Вы успешно зарегистрирован.", Accounts.message());
        assertEquals(name, GameCanvas.savedUser[0]);
        assertEquals(name, GameCanvas.savedUser[1]);
    }
}
