package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.PlayerUnit;

/**
 * Issue 19.1: the world map from the in-game menu on Город is the server's (515, 516), one tile per
 * 5 x 5 grid cells. It opens with the player's dot on the player's tile and the selection there;
 * an arrow moves the selection one tile; fire's worldgoto form asks for a path to the selected
 * tile (r:30a), which the player walks; a tap moves the selection, never off the map; the right soft
 * key closes the map.
 */
public class WorldMapTest {
    @Test
    public void theServersMapShowsThePlayerAndGoesToThePickedTile() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        openMap();
        InWorld.waitForLog("Hero opens the world map");
        short[] at = PlayerUnit.getInstance().tile;
        assertDot(at[0] / 5, at[1] / 5);
        key(Phone.RIGHT);
        walkTo(at[0] / 5 + 1, at[1] / 5, 5);
        // taps above the map's top row (once it is scrolled to the top) keep the selection on the map
        for (int i = 0; i < 3; i++) {
            Phone.tap(GameCanvas.screenWidth / 2, 2);
        }
        Field y = WorldMap.class.getDeclaredField("selectedY");
        y.setAccessible(true);
        assertEquals(0, y.getShort(null));
        InWorld.press(Phone.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);
    }

    /** The in-game menu (its icon) and its world map link. */
    static void openMap() throws Exception {
        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        assertEquals("mm", Phone.topForm());
        Forms.run("g:worldmap");
        Phone.waitFor("the world map", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 7;
            }
        }, 5000);
    }

    /** A key pressed and let go within one frame (the map moves its selection on every frame a key is held). */
    static void key(final int keyCode) throws InterruptedException {
        Display.getDisplay(GameCanvas.instance.midlet).callSerially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyPressed(keyCode);
                GameCanvas.instance.keyReleased(keyCode);
            }
        });
        InWorld.frames(2);
    }

    /** Waits for the blinking dot (red, under the selection marker a darker red) inside map tile (col, row). */
    static void assertDot(int col, int row) throws Exception {
        Field sx = WorldMap.class.getDeclaredField("scrollX"), sy = WorldMap.class.getDeclaredField("scrollY");
        sx.setAccessible(true);
        sy.setAccessible(true);
        int x0 = col * 16 + sx.getShort(null), y0 = row * 16 + sy.getShort(null);
        for (int frame = 0; frame < 6; frame++) {
            int[] p = Screen.grab();
            for (int y = Math.max(0, y0); y < y0 + 16; y++) {
                for (int x = Math.max(0, x0); x < x0 + 16; x++) {
                    int c = p[y * GameCanvas.screenWidth + x];
                    if ((c >> 16) > 127 && (c >> 16) > 2 * (c >> 8 & 255) && (c >> 16) > 2 * (c & 255)) {
                        return;
                    }
                }
            }
        }
        fail("no dot on tile " + col + "," + row);
    }

    /** Fire on the selected tile (col, row) of cells x cells: its form's link asks for the path, which the player walks. */
    static void walkTo(final int col, final int row, final int cells) throws Exception {
        InWorld.press(Phone.FIRE);
        Accounts.waitForForm("wg");
        Forms.run("r:30a:" + col * cells + ":" + row * cells);
        InWorld.waitForLog("to " + col * cells + "," + row * cells + " in");
        Phone.waitFor("the walk to tile " + col + "," + row, new Phone.Condition() {
            public boolean holds() {
                short[] t = PlayerUnit.getInstance().tile;
                return t[0] / cells == col && t[1] / cells == row;
            }
        }, 60000);
    }
}
