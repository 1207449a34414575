package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.LayoutState;
import unnamed.PlayerUnit;

/**
 * Issue 18.8: the server map's go-to walks into Город's gate (cells 60 to 63), which takes the
 * player to the map "world"; there the in-game menu's world map is /worldmap.data, one tile per
 * block, without the server. It opens with the player's dot on the player's block, and go-to walks
 * to the picked block. Issue 23.1: the map is drawn down to the last row the player can walk to,
 * and a tap anywhere on it keeps the selection on the map.
 */
public class LocalWorldMapTest {
    @Test
    public void beyondTheGateTheLocalMapShowsThePlayerAndGoesThere() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        WorldMapTest.openMap();
        short[] at = PlayerUnit.getInstance().tile;
        final int gate = 60 / 5;
        for (int i = at[0] / 5; i > gate; i--) {
            WorldMapTest.key(Phone.LEFT);
        }
        for (int i = at[1] / 5; i > gate; i--) {
            WorldMapTest.key(Phone.UP);
        }
        WorldMapTest.walkTo(gate, gate, 5);
        InWorld.waitForLog("Hero goes through the gate to world");
        Phone.waitFor("the other map", new Phone.Condition() {
            public boolean holds() {
                return InWorld.logCount(" is in the world") == 2;
            }
        }, 15000);
        InWorld.waitForWorld();
        WorldMapTest.openMap();
        assertEquals(1, InWorld.logCount("opens the world map"));
        at = PlayerUnit.getInstance().tile;
        WorldMapTest.assertDot(at[0] >> 5, at[1] >> 5);
        // block 2,5, the last row the player can walk to
        for (int i = at[0] >> 5; i != 2; i += i < 2 ? 1 : -1) {
            WorldMapTest.key(i < 2 ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = at[1] >> 5; i < 5; i++) {
            WorldMapTest.key(Phone.DOWN);
        }
        WorldMapTest.walkTo(2, 5, 32);
        WorldMapTest.openMap();
        WorldMapTest.assertDot(2, 5);
        // a tap at the map's far corner selects a tile that is still on the map
        Phone.tap(GameCanvas.screenWidth - 2, GameCanvas.screenHeight - LayoutState.lineHeight - 4);
        InWorld.frames(2);
        Field x = WorldMap.class.getDeclaredField("selectedX"), y = WorldMap.class.getDeclaredField("selectedY");
        Field w = WorldMap.class.getDeclaredField("mapWidth"), h = WorldMap.class.getDeclaredField("mapHeight");
        AccessibleObject.setAccessible(new Field[] {x, y, w, h}, true);
        assertTrue(x.getShort(null) + "," + y.getShort(null), x.getShort(null) < w.getByte(null) && y.getShort(null) < h.getByte(null));
    }
}
