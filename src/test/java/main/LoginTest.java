package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.ResourceUtil;

/** Job 1 of issue 9: the main menu's login form against the stand-in passport. */
public class LoginTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void wrongPasswordThenKnownAccountGetsServerListAndIsSaved() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        Phone.press(Phone.FIRE); // "Начать игру"
        Accounts.waitForForm("logon");
        Accounts.type("name", "7001");
        Accounts.type("password", "4243");
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        assertEquals("the passport's message", "Неверный пароль.", Accounts.message());
        Phone.press(Phone.SOFT_RIGHT);

        Accounts.waitForForm("logon");
        Accounts.type("password", "4242");
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        FormElement list = Accounts.waitForForm("ss");
        assertEquals("the server's link", "n:0100:socket:127.0.0.1:" + TCP + ":1",
                list.getFocused().getCommand());
        assertArrayEquals(new String[] {"7001", "4242"}, ResourceUtil.readStringArray("ususer", 2));

        // next time the login form comes prefilled
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("no form", new Phone.Condition() {
            public boolean holds() {
                return Phone.topForm() == null;
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        FormElement logon = Accounts.waitForForm("logon");
        assertEquals("7001", logon.findByName("name").getText());
        assertEquals("****", logon.findByName("password").getText());
    }
}
