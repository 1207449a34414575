package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ResourceUtil;

/**
 * Issue 10, job 6: in gateway mode (the start-up probe finds no listener) a login runs the app store's
 * install-notice chain through the gateway: descriptor, jar, then the 900 notice.
 */
public class InstallNoticeTest {
    static final int HTTP = 18420, TCP = 19420, PING = 20420;

    @Test
    public void loginInGatewayModeSendsTheInstallNoticeAndEndsWithInputEnabled() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        final GameCanvas canvas = Accounts.startToMenu(HTTP, PING + 1); // nothing listens there
        assertEquals("gateway mode", 0, canvas.cmwapMode);
        assertNull(ResourceUtil.readStringArray("downloadg", 1));

        long t0 = System.currentTimeMillis(); System.err.println("T start " + t0);
        canvas.onEvent(null, "g:logon:7001:4242"); // what the login form sends
        Accounts.waitForForm("ss");
        Phone.waitFor("the record downloadg", new Phone.Condition() {
            public boolean holds() {
                return ResourceUtil.readStringArray("downloadg", 1) != null;
            }
        }, 15000);
        System.err.println("T downloadg " + (System.currentTimeMillis() - t0));
        Phone.waitFor("input enabled again", new Phone.Condition() {
            public boolean holds() {
                return canvas.canAcceptInput();
            }
        }, 15000);
        System.err.println("T input " + (System.currentTimeMillis() - t0));
        assertTrue("the server list stays on top", "ss".equals(Phone.topForm()));
    }
}
