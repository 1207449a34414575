package main;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * Job 6 of issue 14: the stand-in server stops while the player is in the world: the game says so
 * and goes back to the main menu. Logging in while it is down shows severmessage.xml, whose
 * "Повторить" (g:severa) logs in once the server is back.
 */
public class LostConnectionTest {

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void aLostServerAndTheWayBack() throws Exception {
        int http = freePort(), tcp = freePort(), ping = freePort();
        Accounts.startServer(http, tcp, ping, new String[] {"hero:pw"});
        GameCanvas canvas = Accounts.startToMenu(http, ping);
        GameCanvas.userName = "hero";
        GameCanvas.password = "pw";
        String link = "n:0100:socket:127.0.0.1:" + tcp + ":1";
        canvas.onEvent(null, link);
        Accounts.waitForForm("cr");
        canvas.onEvent(null, "g:crnew:name=Hero:job=1:sex=0");
        InWorld.waitForWorld();
        Thread.sleep(1500); // the server's answer to 514 closes the forms

        // the client learns of it when it next writes: walking reports the position
        server.StandInServer.stop();
        GameCanvas.instance.keyPressed(Phone.UP);
        Phone.waitFor("the lost connection", new Phone.Condition() {
            public boolean holds() {
                return "msg".equals(Phone.topForm());
            }
        }, 10000);
        GameCanvas.instance.keyReleased(Phone.UP);
        assertEquals("Подключение к серверу,пожалуйста войти снова!", Accounts.message());
        assertEquals(2, GameCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);

        canvas.onEvent(null, link);
        Accounts.waitForForm("sm");
        assertEquals(null, GameCanvas.connection);
        Accounts.startServer(http, tcp, ping, new String[0]);
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("sr");
        assertEquals(null, GameCanvas.pendingServerMessage);
    }
}
