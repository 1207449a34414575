package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.PlayerUnit;

/**
 * Issue 18.8: the server map's go-to walks into Город's gate (cells 60 to 63), which takes the
 * player to the map "world"; there the in-game menu's world map is /worldmap.data, one tile per
 * block, without the server. It opens with the player's dot on the player's block, and go-to walks
 * to the picked block.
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
        // block 2,2 (a few cells off), or 1,2 from there
        int col = at[0] >> 5 == 2 && at[1] >> 5 == 2 ? 1 : 2;
        for (int i = at[0] >> 5; i != col; i += i < col ? 1 : -1) {
            WorldMapTest.key(i < col ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = at[1] >> 5; i < 2; i++) {
            WorldMapTest.key(Phone.DOWN);
        }
        WorldMapTest.walkTo(col, 2, 32);
    }
}
