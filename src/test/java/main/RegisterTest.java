package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.ResourceUtil;

/**
 * Job 2 of issue 9: register an account from the login form, then log in with it. Issue 23.2: the
 * login form's alarmnet() that the registration calls is the form's own, not a script error.
 */
public class RegisterTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void registerThenLogInAndTheNameIsTakenAfterwards() throws Exception {
        final PrintStream console = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                log.write(b);
            }
        }, true, "UTF-8"));
        Accounts.startServer(HTTP, TCP, PING, new String[0]);
        // no probe listener: the gateway (CMWAP) mode, where a registration first calls alarmnet()
        final GameCanvas canvas = Accounts.startToMenu(HTTP, Accounts.freePort());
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
        assertFalse(log.toString("UTF-8"), log.toString("UTF-8").contains("script error"));
        assertEquals(name, done.findByName("usern").getText());
        assertEquals("5150", done.findByName("passw").getText());
        Accounts.focus("ok");
        Phone.press(Phone.FIRE); // log in with the new account
        // in this mode the login is followed by the install notice, which holds the input while
        // each of its requests runs; the record downloadg is kept once the last is answered
        Phone.waitFor("the notice sent", new Phone.Condition() {
            public boolean holds() {
                return "ss".equals(Phone.topForm()) && ResourceUtil.readStringArray("downloadg", 1) != null
                        && canvas.canAcceptInput();
            }
        }, 20000);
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
