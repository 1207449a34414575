package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ReliableDatagram;
import unnamed.SocketClient;

/**
 * Issue 20, job 2: a guest who picks "Сервер 2." of the visitor list plays over datagrams, and
 * "Сервер 1" listed after it over the socket.
 */
public class VisitorServerTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void theSecondServerIsReachedOverDatagrams() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[0]);
        Accounts.startToMenu(HTTP, PING);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("logon");
        Accounts.focus("guest");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("vs");
        Phone.press(Phone.DOWN);
        assertEquals("2", GameCanvas.instance.getTopLayer().getFocused().getName());
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("creatSc");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cr");
        assertTrue(GameCanvas.connection instanceof ReliableDatagram);
        assertTrue(InWorld.waitForLog("game: guest").length() > 0);
        assertTrue("the datagram transport", InWorld.lastLog("game: subgame 2") != null);

        // the passport now lists "Сервер 2." first; "Сервер 1" after it is still played over the socket
        Phone.press(Phone.SOFT_RIGHT);
        LoginTest.backToLogon();
        Accounts.focus("guest");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("vs");
        assertEquals("2", GameCanvas.instance.getTopLayer().getFocused().getName());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("creatSc");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("cr");
        assertTrue(GameCanvas.connection instanceof SocketClient);
    }
}
