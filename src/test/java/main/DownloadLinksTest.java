package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.HttpFetcher;

/**
 * Issue 18, job 7, in the world on CMWAP (the gateway), which g:gaddzf and g:dce need: the top-up
 * page's add-ons page (g:gaddzf), buying there (g:dce, refused) and its top-up link (g:send2); and
 * an address with no path, which goes to the gateway's root.
 */
public class DownloadLinksTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @BeforeClass
    public static void enter() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[] {"hero:pw"});
        GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        // scrollIndex counts from zero, so 2 is the third item; the bound of ten presses ends the
        // loop if the cursor never lands there.
        for (int i = 0; i < 10 && canvas.menuScreen.scrollIndex != 2; i++) {
            Phone.press(Phone.DOWN); // main menu item 3: the network
        }
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cm");
        Forms.run("g:cm:0");
        // The gateway mode, the same 0 that a start-up probe with no listener gives.
        assertEquals(0, canvas.cmwapMode);
        GameCanvas.userName = "hero";
        GameCanvas.password = "pw";
        // With the credentials set directly, this event skips the login and server list forms.
        canvas.onEvent(null, "n:0100:socket:127.0.0.1:" + TCP + ":1"); // what the server list sends
        Accounts.waitForForm("cr");
        canvas.onEvent(null, "g:crnew:name=Hero:job=1:sex=0");
        InWorld.waitForWorld();
    }

    /** The in-game menu's top-up page, then its add-ons link. */
    @Before
    public void addOns() throws Exception {
        Forms.closeAll();
        // The in-game menu's icon in the bottom right corner.
        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        ChatTest.fire("chr");
        Accounts.waitForForm("topui");
        ChatTest.fire("adds");
        // The page comes from the server, so this waits up to 30 s for it to reach the top.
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
        // The server's purchase line must carry the add-on's path with id 1.
        assertTrue(InWorld.waitForLog("Hero buys").indexOf("/passport/add?id=1") >= 0);
    }

    @Test
    public void send2OpensTheTopUpPage() throws Exception {
        ChatTest.fire("top");
        Accounts.waitForForm("topui");
    }

    @Test
    public void anAddressWithNoPathGoesToTheGatewaysRoot() throws Exception {
        // Port 0 lets the system pick a free port, read back for gatewayHost.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-element array, so the handler's thread can hand the request line to the test.
        final String[] asked = new String[1];
        gateway.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                asked[0] = ex.getRequestURI() + " for " + ex.getRequestHeaders().getFirst("X-Online-Host");
                // A length of -1 sends the 200 with no body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        gateway.start();
        // Kept so the next test in this JVM sees the old gateway again.
        String before = GameCanvas.gatewayHost;
        GameCanvas.gatewayHost = "127.0.0.1:" + gateway.getAddress().getPort();
        // what a link such as g:htp:store.example asks for
        HttpFetcher fetch = new HttpFetcher("http://store.example", null, GameCanvas.instance.cmwapMode);
        fetch.start();
        // Bounded wait; the asserts run after the gateway has stopped.
        fetch.join(10000);
        GameCanvas.gatewayHost = before;
        gateway.stop(0);
        assertEquals("/ for store.example", asked[0]);
        assertEquals(1, fetch.status());
    }
}
