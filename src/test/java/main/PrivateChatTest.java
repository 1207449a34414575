/*
 * Runs the phone's game and two socket clients against one server, started once for the class. A
 * private line typed on the phone must reach Пётр and not Сидор. A private line from Пётр must
 * land on the phone's quick bar, and an answer sent from there must go back to him. The clients'
 * received lists are shared by both tests, so any line one test takes or drains is gone for the
 * other.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContainerNode;
import unnamed.InputField;
import unnamed.MenuWidget;
import unnamed.PlayerUnit;

/**
 * Issue 13, job 2: private lines (g:pri, 4609) between the phone's player Hero and the socket
 * clients Пётр and Сидор, and the quick bar (g:addbarChat, g:barChat).
 */
public class PrivateChatTest {
    /**
     * Free ports are taken once, when the class loads, so the server, the phone and both clients
     * all meet on the same ones.
     */
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    static GameCanvas canvas;
    static SecondClient petr;
    static SecondClient sid;

    @BeforeClass
    public static void enter() throws Exception {
        canvas = SecondClient.heroInWorld(HTTP, TCP, PING);
        petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
        sid = new SecondClient(TCP).enter("sid", "pw", "Сидор");
    }

    @Test
    public void aPrivateLineReachesOnlyTheOtherPlayer() throws Exception {
        ChatTest.openChat();
        canvas.onEvent(null, "g:pri:" + petr.id + ":Пётр");
        // the line goes to Пётр, and the phone's text box opens on it
        Phone.waitFor("the text box", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(canvas.midlet).getCurrent() instanceof TextBox;
            }
        }, 5000);
        TextBox box = (TextBox) Display.getDisplay(canvas.midlet).getCurrent();
        box.setString("секрет");
        // OK is a static command of InputField that is not public; reflection fetches it so the
        // talk field can be handed it as if it were chosen on the text box.
        Field ok = InputField.class.getDeclaredField("OK");
        ok.setAccessible(true);
        ((InputField) ChatPanel.uiForm.findByName("talk")).commandAction((Command) ok.get(null), box);
        Phone.waitFor("the game again", new Phone.Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        }, 5000);
        ChatTest.fire("send");
        assertEquals("Сообщение было отправленно!", Accounts.message());
        // Channel 0 and sender Hero, in the form line() builds; the call also takes that message
        // off Пётр's list.
        assertEquals("0|Hero|секрет", petr.line("секрет"));
        ChatTest.waitForLine("[Личка]Пётр: секрет");
        // The pause gives the server time to deliver any stray copy; lines() then drains
        // everything Сидор received, so the check covers all of it.
        Thread.sleep(500);
        assertTrue(sid.lines().toString().indexOf("секрет") < 0);
    }

    @Test
    public void theQuickBarKeepsWhoWroteAndAnswersThem() throws Exception {
        // Hero's node id is the id the socket clients address the phone's player by.
        petr.tell(PlayerUnit.getInstance().nodeId, "есть кто?");
        ChatTest.waitForAnyLine("[Личка]Пётр: есть кто?");
        ChatTest.openChat();
        ChatTest.fire("qb");
        assertEquals("bar", Phone.topForm());
        final ContainerNode bar = (ContainerNode) canvas.getTopLayer().findByName("prichart");
        assertEquals(1, bar.getChildCount());
        assertEquals("g:pri:" + petr.id + ":Пётр", ((MenuWidget) bar.getChild(0)).getCommand());
        // The answer goes to the id carried in the event, and the bar then holds two entries.
        canvas.onEvent(null, "g:barChat:Пётр:" + petr.id + ":да");
        assertEquals("0|Hero|да", petr.line("да"));
        assertEquals(2, bar.getChildCount());
    }
}
