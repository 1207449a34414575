package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TargetSelector;
import unnamed.TerrainRenderer;

/**
 * Job 1 of issue 11: after the role is entered (259) the server sends the map (513, nine 518), the
 * player (768, 769), the skill bar (783) and the map's title (520); the entering screen counts up,
 * sends 514 at 90 % and the game screen (state 4) takes over with the HUD.
 */
public class EnterWorldTest {
    @Test
    public void theEnteringScreenLeadsIntoTheWorld() throws Exception {
        final GameCanvas canvas = InWorld.start();
        Phone.waitFor("the entering screen", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 3;
            }
        }, 10000);
        // 514, sent at 90 %, and the server's answer after 100 %, which leaves the player in the world
        InWorld.waitForWorld();
        assertEquals(4, GameCanvas.screenState);
        assertEquals(0, GameCanvas.subState);
        assertEquals(PlayerUnit.getInstance(), TargetSelector.current);
        assertEquals("Hero", PlayerUnit.getInstance().name);
        // the nine blocks around block (2, 2) were loaded: the board's centre and its cells
        assertEquals(2, GameBoard.getInstance().posX);
        assertEquals(2, GameBoard.getInstance().posY);
        assertEquals(true, TerrainRenderer.isPassable(95, 95));
        // the HUD: the map's title under the minimap, the keys bound to the skill bar's row
        assertEquals("Город", TerrainRenderer.title);
        assertEquals("Вперёд", canvas.mapTable.slots[10].label);
        assertEquals(null, canvas.getCurrentLayer());
    }
}
