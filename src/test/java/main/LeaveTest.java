package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 5 of issue 14, in-game menu side: g:exit:1 sends 265 and the server answers with the role
 * list; g:exit:0 sends 285, the server logs the player out and ends the session with 12288, which
 * takes the client to the main menu and the login form (no lost-connection message).
 */
public class LeaveTest {

    @Test
    public void backToTheRoleListThenLogOut() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        canvas.onEvent(null, "g:exit:1");
        Accounts.waitForForm("sr");
        InWorld.waitForLog("hero back to the role list");
        assertEquals(1, GameCanvas.subState);

        ChangeHeroTest.enterAgain();
        canvas.onEvent(null, "g:exit:0");
        InWorld.waitForLog("hero logs out");
        Accounts.waitForForm("logon");
        assertEquals(2, GameCanvas.screenState);
        assertNull(GameCanvas.connection);
    }
}
