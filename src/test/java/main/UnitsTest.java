/*
 * Enters a fight scene on fixed ports and checks the monsters the server placed by name, flag and
 * model. It then follows a second client's player through arrival, a walk and departure. Each
 * server-driven change is awaited by polling the unit rather than asserted at once.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUnit;

/**
 * Issue 12, job 1: the units the server places (1024) - its monsters and another player - show
 * with their names and a body, walk (1026) and leave (1025).
 */
public class UnitsTest {
    static final int HTTP = 18121, TCP = 19121, PING = 20121;

    @Test
    public void theServersUnitsShowWalkAndLeave() throws Exception {
        Fight.enter(HTTP, TCP, PING);
        final GameUnit wolf = Fight.unit(Fight.WOLF);
        assertEquals("Волк", wolf.name);
        assertEquals("Медведь", Fight.unit(Fight.BEAR).name);
        assertTrue("hostile", (wolf.flags & 0x1000000) != 0);
        assertNotNull("a model, so it can be drawn and tapped", wolf.frameTable);
        // another player comes in, walks and leaves
        SecondClient petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
        final GameUnit other = Fight.waitForUnit(petr.id);
        assertEquals("Пётр", other.name);
        final float[] was = other.getTranslation().clone();
        // The second client sends message 776 with a two-byte body. The wait below only needs the
        // x and z changes to add up to more than 5, so the walk's direction does not matter.
        petr.send(776, new byte[] {40, 0});
        Phone.waitFor("Пётр to walk", new Phone.Condition() {
            public boolean holds() {
                float[] now = other.getTranslation();
                return Math.abs(now[0] - was[0]) + Math.abs(now[2] - was[2]) > 5;
            }
        }, 5000);
        // Closing the second client's connection is what makes its unit leave. The unit is looked
        // up by id until the lookup gives null.
        petr.close();
        final long id = petr.id;
        Phone.waitFor("Пётр to leave", new Phone.Condition() {
            public boolean holds() {
                return Fight.unit(id) == null;
            }
        }, 5000);
    }
}
