package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TerrainRenderer;

/**
 * Job 7 of issue 11: the world map comes from the server (515, 516) on this map; the arrows move
 * the cursor, fire opens worldgoto.xml, whose link asks for a path there (r:30a), the right soft
 * key closes the map. On a map named world* it comes from /worldmap.data without the server.
 */
public class WorldMapTest {
    @Test
    public void theMapsCursorAsksForAPathThere() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        canvas.onEvent(null, "g:worldmap");
        Phone.waitFor("the world map", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 7;
            }
        }, 5000);
        InWorld.waitForLog("Hero opens the world map");
        // the cursor to the map's last tile (38, 38) of 5 x 5 cells
        InWorld.press(Phone.RIGHT);
        InWorld.press(Phone.DOWN);
        InWorld.press(Phone.FIRE);
        Accounts.waitForForm("wg");
        InWorld.press(Phone.FIRE);
        InWorld.waitForLog("to 190,190");
        Phone.waitFor("the path", new Phone.Condition() {
            public boolean holds() {
                return !PlayerUnit.getInstance().moveQueue.isEmpty();
            }
        }, 5000);
        assertEquals(7, GameCanvas.screenState);
        InWorld.press(Phone.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);

        TerrainRenderer.subtitle = "world1";
        canvas.onEvent(null, "g:worldmap");
        assertEquals(7, GameCanvas.screenState);
        assertEquals(1, InWorld.logCount("opens the world map"));
        InWorld.press(Phone.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);
        assertNull(canvas.getCurrentLayer());
    }
}
