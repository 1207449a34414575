package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.InputField;
import unnamed.ResourceUtil;

/** Job 1 of issue 9: the main menu's login form against the stand-in passport. */
public class LoginTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void wrongPasswordThenKnownAccountGetsServerListAndIsSaved() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242", "7002:42 42&x"});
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
        FormElement logon = backToLogon();
        assertEquals("7001", logon.findByName("name").getText());
        assertEquals("****", logon.findByName("password").getText());

        // a password with a space and '&', typed in the phone's text box, reaches the passport as typed
        Accounts.type("name", "7002");
        typeInTextBox("password", "42 42&x");
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("ss");

        // played on "Сервер 2.", which the passport then lists first: "Сервер 1" after it is still a socket server
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cr");
        Phone.press(Phone.SOFT_RIGHT);
        backToLogon();
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        list = Accounts.waitForForm("ss");
        assertEquals("n:0100:datagram:127.0.0.1:" + TCP + ":2", list.getFocused().getCommand());
        Phone.press(Phone.DOWN);
        assertEquals("n:0100:socket:127.0.0.1:" + TCP + ":1", list.getFocused().getCommand());
    }

    /** Once the forms are closed back to the main menu, "Начать игру" opens the login form. */
    static FormElement backToLogon() throws Exception {
        Phone.waitFor("no form", new Phone.Condition() {
            public boolean holds() {
                return Phone.topForm() == null;
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        return Accounts.waitForForm("logon");
    }

    /** Fire on a field opens the phone's text box: the text is entered there and confirmed. */
    private static void typeInTextBox(String field, String text) throws Exception {
        Accounts.focus(field);
        Phone.press(Phone.FIRE);
        final GameCanvas canvas = GameCanvas.instance;
        Phone.waitFor("the text box", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(canvas.midlet).getCurrent() instanceof TextBox;
            }
        }, 5000);
        TextBox box = (TextBox) Display.getDisplay(canvas.midlet).getCurrent();
        box.setString(text);
        Field ok = InputField.class.getDeclaredField("OK");
        ok.setAccessible(true);
        ((InputField) canvas.getTopLayer().getFocused()).commandAction((Command) ok.get(null), box);
        Phone.waitFor("the game again", new Phone.Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        }, 5000);
    }
}
