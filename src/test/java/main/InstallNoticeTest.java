package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.ResourceUtil;

/**
 * Issue 10, job 6: in gateway mode (the start-up probe finds no listener) a login runs the app store's
 * install-notice chain through the gateway: descriptor, jar, then the 900 notice.
 */
public class InstallNoticeTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(),
            PING = Accounts.freePort();

    @Test
    public void loginInGatewayModeSendsTheInstallNoticeAndEndsWithInputEnabled() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        final GameCanvas canvas = Accounts.startToMenu(HTTP, Accounts.freePort()); // no probe listener
        assertEquals("gateway mode", 0, canvas.cmwapMode);
        assertNull(ResourceUtil.readStringArray("downloadg", 1));

        canvas.onEvent(null, "g:logon:7001:4242"); // what the login form sends
        Phone.waitFor("the server list", new Phone.Condition() {
            public boolean holds() {
                return "ss".equals(Phone.topForm());
            }
        }, 10000);
        Phone.waitFor("the record downloadg", new Phone.Condition() {
            public boolean holds() {
                return ResourceUtil.readStringArray("downloadg", 1) != null;
            }
        }, 15000);
        Phone.waitFor("input enabled again", new Phone.Condition() {
            public boolean holds() {
                return canvas.canAcceptInput();
            }
        }, 15000);
        assertEquals("the server list stays on top", "ss", Phone.topForm());
    }
}
