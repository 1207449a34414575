package main;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Issue 19, item 2: the client reports its walks (776) as byte deltas, about once a second; after
 * long walks the server, the player's client and a second player agree on where the player stands,
 * and the player's melee lands.
 */
public class LongWalkTest {
    private static SecondClient petr;

    @BeforeClass
    public static void enter() throws Exception {
        Fight.enter(Accounts.freePort(), Accounts.freePort(), Accounts.freePort());
        petr = new SecondClient(InWorld.tcp).enter("petr", "pw", "Petr");
    }

    /** Where petr last saw Hero walk to (1026), "x,y". */
    private static String seenByPetr() {
        String seen = null;
        synchronized (petr.received) {
            for (int i = 0; i < petr.received.size(); i++) {
                DataInputStream d = petr.received.get(i).data();
                try {
                    if (petr.received.get(i).cmd == 1026 && d.readLong() == PlayerUnit.getInstance().nodeId) {
                        seen = d.readInt() + "," + d.readInt();
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return seen;
    }

    @Test
    public void afterTapWalksAllAgreeAndMeleeLands() throws Exception {
        int startX = Integer.parseInt(InWorld.clientPosition().split(",")[0]);
        for (int i = 0; i < 3; i++) {
            Phone.tap(120, 280); // down the screen, away from the monsters
            InWorld.waitForServerToFollow();
        }
        assertTrue("further than a byte reaches", Math.abs(Integer.parseInt(InWorld.clientPosition().split(",")[0]) - startX) > 127);
        Fight.tap(Fight.WOLF); // picks it
        Fight.tap(Fight.WOLF); // walks up and strikes
        Fight.waitForLog("Hero hits Волк " + Fight.WOLF);
        InWorld.waitForServerToFollow();
        Phone.waitFor("petr to see Hero where he stands", new Phone.Condition() {
            public boolean holds() {
                return InWorld.near(InWorld.clientPosition(), seenByPetr());
            }
        }, 3000);
    }

    /** A move further than a byte holds between two reports still reaches the server whole. */
    @Test
    public void aMoveBeyondAByteGoesOutOverTheNextReports() throws Exception {
        float[] t = TargetSelector.current.getTranslation();
        TargetSelector.current.setPosition((int) t[0] + 50, (int) t[2] + 50); // 200 iso units in a frame
        InWorld.waitForServerToFollow();
    }
}
