package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6 of issue 14: the stand-in server stops while the player is in the world: the game says so
 * and goes back to the main menu. Logging in while it is down shows severmessage.xml, whose
 * "Повторить" (g:severa) logs in once the server is back.
 */
public class LostConnectionTest {

    @Test
    public void aLostServerAndTheWayBack() throws Exception {
        GameCanvas canvas = InWorld.start();
        String link = "n:0100:socket:127.0.0.1:" + InWorld.tcp + ":1";
        InWorld.waitForWorld();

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
        Accounts.startServer(InWorld.http, InWorld.tcp, InWorld.ping, new String[0]);
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("sr");
        assertEquals(null, GameCanvas.pendingServerMessage);
    }
}
