package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Job 6 of issue 11: a goto (r:30a:row:col, sent as 778) gets the server's path (779), which the
 * player walks; a move key during it shows exitPath.xml, whose g:exitPath stops it (777). g:lookNpc
 * walks to a cell with the client's own path finding.
 */
public class PathTest {
    @Test
    public void theServersPathIsWalkedUntilExitPath() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        final PlayerUnit player = PlayerUnit.getInstance();
        canvas.onEvent(null, "r:30a:80:130");
        InWorld.waitForLog("Hero path from 80,80 to 80,130 in 7 nodes");
        Phone.waitFor("the path", new Phone.Condition() {
            public boolean holds() {
                return !player.moveQueue.isEmpty() && canvas.canAcceptInput();
            }
        }, 5000);
        assertEquals(80, SplashScreen.markX);
        assertEquals(130, SplashScreen.markY);
        Thread.sleep(500);
        InWorld.press(Phone.UP);
        Accounts.waitForForm("ep");
        assertTrue("still on the path", !player.moveQueue.isEmpty());
        InWorld.press(Phone.FIRE);
        InWorld.waitForLog("Hero stops its path");
        assertTrue(player.moveQueue.isEmpty());
        InWorld.waitForServerToFollow();
        assertTrue("stopped on the way", TargetSelector.current.tile[1] < 125);

        final short row = (short) (TargetSelector.current.tile[0] + 6);
        final short col = (short) (TargetSelector.current.tile[1] - 6);
        canvas.onEvent(null, "g:lookNpc:" + col + "," + row);
        Phone.waitFor("the walk to the cell", new Phone.Condition() {
            public boolean holds() {
                return Math.abs(TargetSelector.current.tile[0] - row) <= 1
                        && Math.abs(TargetSelector.current.tile[1] - col) <= 1;
            }
        }, 10000);
        InWorld.waitForServerToFollow();
    }
}
