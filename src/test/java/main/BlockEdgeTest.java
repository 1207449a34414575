package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MapScroller;
import unnamed.TargetSelector;
import unnamed.TerrainRenderer;

/**
 * Job 5 of issue 11: walking out of the centre block over its edge asks for the three blocks of
 * the next column (512), the server sends them (518) and the board shifts by one block.
 */
public class BlockEdgeTest {
    @Test
    public void crossingABlockEdgeStreamsTheNextColumn() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        final byte[][] before = (byte[][]) MapScroller.tiles.clone();
        // forward twice, 300 to 600 ms apart on the game's clock: the player keeps walking (toward
        // column 0). The game compares the clocks of the frames before the ones that take the
        // presses, so the second goes in once that frame's clock, as the last frame's length
        // foretells it, is 330 ms on. A slow frame can still put it outside; that press then
        // begins the next pair.
        int first = forward();
        for (int pairs = 0; pairs < 5; pairs++) {
            final int base = first;
            Phone.waitFor("a frame 330 ms on", new Phone.Condition() {
                private int last = base, length;

                public boolean holds() {
                    int now = GameCanvas.instance.frameTimer.elapsed();
                    if (now != last) {
                        length = now - last;
                        last = now;
                    }
                    return now - base + length >= 330;
                }
            }, 5000);
            first = forward();
            if (walking()) {
                break;
            }
        }
        Phone.waitFor("the board to shift", new Phone.Condition() {
            public boolean holds() {
                return GameBoard.getInstance().posY == 1;
            }
        }, 20000);
        assertEquals(2, GameBoard.getInstance().posX);
        assertNotNull(InWorld.waitForLog("asks block 1,0"));
        assertNotNull(InWorld.waitForLog("asks block 2,0"));
        assertNotNull(InWorld.waitForLog("asks block 3,0"));
        assertEquals(3, InWorld.logCount("asks block"));
        Phone.waitFor("the new column's blocks", new Phone.Condition() {
            public boolean holds() {
                return MapScroller.tiles[1] == before[0];
            }
        }, 5000);
        // the old columns moved over by one; the server's three blocks, flat and passable, came in
        assertSame(before[4], MapScroller.tiles[5]);
        assertSame(before[7], MapScroller.tiles[8]);
        for (int i = 0; i < 9; i += 3) {
            for (int j = 0; j < 9; j++) {
                assertNotSame(before[j], MapScroller.tiles[i]);
            }
            assertEquals(32 * 32 * 4, MapScroller.tiles[i].length);
        }
        assertTrue(TerrainRenderer.isPassable(80, 20));
        InWorld.press(Phone.DOWN);
        InWorld.waitForServerToFollow();
    }

    /** Whether the player moves on over two frames with no key down. */
    private static boolean walking() throws InterruptedException {
        float[] at = (float[]) TargetSelector.current.getTranslation().clone();
        InWorld.frames(2);
        float[] now = TargetSelector.current.getTranslation();
        return at[0] != now[0] || at[2] != now[2];
    }

    /**
     * Up, held until the game takes it (the move keys clear the keys when they act); returns the
     * game's clock of the frame that took it.
     */
    private static int forward() throws InterruptedException {
        GameCanvas.instance.keyPressed(Phone.UP);
        Phone.waitFor("the key taken", new Phone.Condition() {
            public boolean holds() {
                return !GameCanvas.instance.hasAnyKeyState();
            }
        }, 5000);
        int taken = GameCanvas.instance.frameTimer.elapsed();
        GameCanvas.instance.keyReleased(Phone.UP);
        return taken;
    }
}
