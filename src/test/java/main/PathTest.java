package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUnit;
import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Job 6 of issue 11: a goto (r:30a:row:col, sent as 778) gets the server's path (779), which the
 * player walks; a move key during it shows exitPath.xml, whose g:exitPath stops it (777). g:lookNpc
 * walks to an NPC with the client's own path finding.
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

        // the auto-walk to the NPC the server placed beside the start
        GameUnit npc = null;
        for (int i = 0; i < TargetSelector.instance.objects.size(); i++) {
            Object o = TargetSelector.instance.objects.get(i);
            if (o instanceof GameUnit && "Старейшина".equals(((GameUnit) o).name)) {
                npc = (GameUnit) o;
            }
        }
        assertNotNull(npc);
        final short[] at = npc.tile;
        canvas.onEvent(null, "g:lookNpc:" + at[1] + "," + at[0]);
        Phone.waitFor("the walk to the NPC", new Phone.Condition() {
            public boolean holds() {
                return Math.abs(TargetSelector.current.tile[0] - at[0]) <= 1
                        && Math.abs(TargetSelector.current.tile[1] - at[1]) <= 1;
            }
        }, 10000);
        InWorld.waitForServerToFollow();
    }
}
