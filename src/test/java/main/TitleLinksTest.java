/*
 * Starts a login server and brings the client to the main menu once for the whole class. Both
 * tests then run in name order on that same client. A MicroEmulator message listener records the
 * text of every message shown, which is how the URLs passed to platformRequest are seen, and
 * waitForUrl polls the latest one. The server-list refresh is counted through the captured log of
 * login requests.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Issue 18, job 7, before the world: the server list's refresh (g:lo3 logs in again) and the about
 * form's site (g:vsm) and new version (g:upd, which leaves the game) links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleLinksTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    /** What MicroEmulator was asked to do with a URL (platformRequest). */
    static final List<String> shown = new ArrayList<String>();

    @BeforeClass
    public static void menu() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[] {"hero:pw"});
        Accounts.startToMenu(HTTP, PING);
        // The listener is added before any test runs, so both URL requests land in shown. The list
        // is only touched under its own lock, here and in waitForUrl.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (shown) {
                    shown.add(text);
                }
            }
        });
    }

    @Test
    public void lo3RefreshesTheServerList() throws Exception {
        GameCanvas.instance.onEvent(null, "g:logon:hero:pw"); // what the login form sends
        Accounts.waitForForm("ss");
        // Logins are counted before the refresh, so the wait below needs exactly one new login
        // request in the log.
        final int logins = InWorld.logCount("/passport/login?user=hero");
        ChatTest.fire("lo3");
        Phone.waitFor("a second login", new Phone.Condition() {
            public boolean holds() {
                return InWorld.logCount("/passport/login?user=hero") == logins + 1;
            }
        }, 10000);
        Accounts.waitForForm("ss");
        // A fresh list form stands on top after the refresh. A single right soft key leaving no
        // form shows the old list was replaced rather than kept beneath it.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the old list closed", null, Phone.topForm());
    }

    @Test
    public void vsmOpensTheSiteAndUpdTheNewVersionAndLeaves() throws Exception {
        Forms.closeAll();
        // At most 20 presses move down until index 6 (item 7) is focused, so the loop ends even if
        // the menu never gets there.
        for (int i = 0; i < 20 && GameCanvas.instance.menuScreen.scrollIndex != 6; i++) {
            Phone.press(Phone.DOWN); // main menu item 7: about
        }
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("about");
        ChatTest.fire("site");
        waitForUrl("http://game.example");
        final GameCanvas canvas = GameCanvas.instance;
        ChatTest.fire("upd");
        waitForUrl("http://game.example/game.jad");
        // After g:upd the test waits until the emulator's current MIDlet is no longer the one the
        // canvas belongs to.
        Phone.waitFor("the MIDlet to leave", new Phone.Condition() {
            public boolean holds() {
                return canvas.midlet != MIDletBridge.getCurrentMIDlet();
            }
        }, 5000);
    }

    static void waitForUrl(final String url) throws InterruptedException {
        Phone.waitFor(url, new Phone.Condition() {
            public boolean holds() {
                synchronized (shown) {
                    // Only the latest message counts, and it must end in ": " plus the URL. This
                    // way the earlier site URL cannot satisfy the later wait for the .jad URL.
                    return shown.size() > 0 && shown.get(shown.size() - 1).endsWith(": " + url);
                }
            }
        }, 5000);
    }
}
