package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 5 of issue 14, the leaves without a word to the server: g:back closes the connection and
 * shows the main menu; g:exit1 also clears the world and shows the login form; g:clsnet only
 * closes the connection, which the game then reports as lost.
 */
public class LeaveToMenuTest {

    private static void logInAgain(GameCanvas canvas) throws InterruptedException {
        canvas.onEvent(null, "g:logon:hero:pw");
        Accounts.waitForForm("ss");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("sr");
    }

    @Test
    public void backExit1AndClsnet() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        canvas.onEvent(null, "g:back");
        assertEquals(2, GameCanvas.screenState);
        assertNull(GameCanvas.connection);
        InWorld.waitForLog(" gone");

        logInAgain(canvas);
        Phone.press(Phone.FIRE);
        InWorld.waitForWorld();
        canvas.onEvent(null, "g:exit1");
        Accounts.waitForForm("logon");
        assertEquals(2, GameCanvas.screenState);
        assertNull(GameCanvas.connection);
        assertEquals(-1, SplashScreen.markX);

        logInAgain(canvas);
        canvas.onEvent(null, "g:clsnet");
        assertEquals("Подключение к серверу,пожалуйста войти снова!", Accounts.message());
        assertEquals(2, GameCanvas.screenState);
        assertNull(GameCanvas.connection);
    }
}
