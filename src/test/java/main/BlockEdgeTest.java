package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.TerrainRenderer;

/**
 * Job 5 of issue 11: walking out of the centre block over its edge asks for the three blocks of
 * the next column (512), the server sends them (518) and the board shifts by one block.
 */
public class BlockEdgeTest {
    static final int HTTP = 18315, TCP = 19315, PING = 20315;

    @Test
    public void crossingABlockEdgeStreamsTheNextColumn() throws Exception {
        InWorld.start(HTTP, TCP, PING);
        InWorld.waitForWorld();
        // the start block (2, 2): cells 64..95; the board holds columns 32..127
        assertFalse(TerrainRenderer.isPassable(80, 20));
        // forward twice: the player keeps walking (toward column 0)
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.waitFor("the board to shift", new Phone.Condition() {
            public boolean holds() {
                return GameBoard.getInstance().posY == 1;
            }
        }, 10000);
        assertEquals(2, GameBoard.getInstance().posX);
        assertNotNull(InWorld.waitForLog("asks block 1,0"));
        assertNotNull(InWorld.waitForLog("asks block 2,0"));
        assertNotNull(InWorld.waitForLog("asks block 3,0"));
        assertEquals(3, InWorld.logCount("asks block"));
        Phone.waitFor("the new column's cells", new Phone.Condition() {
            public boolean holds() {
                return TerrainRenderer.isPassable(80, 20);
            }
        }, 5000);
        Phone.press(Phone.DOWN);
        InWorld.waitForServerToFollow();
    }
}
