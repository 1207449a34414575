package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 18, job 7, in the world on CMWAP (the gateway), which g:gaddzf and g:dce need: the top-up
 * page's add-ons page (g:gaddzf), buying there (g:dce, refused) and its top-up link (g:send2).
 */
public class DownloadLinksTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @BeforeClass
    public static void enter() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[] {"hero:pw"});
        GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        for (int i = 0; i < 10 && canvas.menuScreen.scrollIndex != 2; i++) {
            Phone.press(Phone.DOWN); // main menu item 3: the network
        }
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cm");
        Forms.run("g:cm:0");
        assertEquals(0, canvas.cmwapMode);
        GameCanvas.userName = "hero";
        GameCanvas.password = "pw";
        canvas.onEvent(null, "n:0100:socket:127.0.0.1:" + TCP + ":1"); // what the server list sends
        Accounts.waitForForm("cr");
        canvas.onEvent(null, "g:crnew:name=Hero:job=1:sex=0");
        InWorld.waitForWorld();
    }

    /** The in-game menu's top-up page, then its add-ons link. */
    @Before
    public void addOns() throws Exception {
        Forms.closeAll();
        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        ChatTest.fire("chr");
        Accounts.waitForForm("topui");
        ChatTest.fire("adds");
        Phone.waitFor("the add-ons page", new Phone.Condition() {
            public boolean holds() {
                return "adds".equals(Phone.topForm());
            }
        }, 30000);
        Accounts.waitForForm("adds");
    }

    @Test
    public void gaddzfShowsTheAddOnsWhoseDceIsRefused() throws Exception {
        assertTrue(Forms.texts().indexOf("Набор новичка") >= 0);
        ChatTest.fire("buy");
        assertEquals("Покупка отклонена: счёт не оплачен.", Accounts.message());
        assertTrue(InWorld.waitForLog("Hero buys").indexOf("/passport/add?id=1") >= 0);
    }

    @Test
    public void send2OpensTheTopUpPage() throws Exception {
        ChatTest.fire("top");
        Accounts.waitForForm("topui");
    }
}
