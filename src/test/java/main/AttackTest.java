package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameUnit;
import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Issue 12, jobs 3 and 7, and issue 18, job 1: attacking a monster picked by # with fire (1280;
 * the server strikes each second, 1028 and the numbers follow) until it dies and leaves; a monster
 * that kills the player: death (773 action 11), deathatn.xml, revive (2049). (Named in the order
 * they run: the wolf is within reach of # from where the player starts.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttackTest {
    static final int HTTP = 18123, TCP = 19123, PING = 20123;

    @BeforeClass
    public static void enter() throws Exception {
        Fight.enter(HTTP, TCP, PING);
    }

    /** What a tap on the unit hands on: the first picks it, the second walks up and acts. */
    static void engage(long id) throws InterruptedException {
        TargetSelector.instance.setTarget(id, false);
        Thread.sleep(200);
        TargetSelector.instance.setTarget(id, false);
    }

    @Test
    public void aMonsterFiredAtLosesItsHitPointsUntilItDies() throws Exception {
        final GameUnit wolf = Fight.unit(Fight.WOLF);
        InWorld.press('#');
        assertEquals("the nearest", wolf, TargetSelector.target);
        InWorld.press(Phone.FIRE);
        Fight.waitForLog("Hero attacks Волк " + Fight.WOLF);
        String line = Fight.waitForLog("Hero hits Волк " + Fight.WOLF);
        final int left = Integer.parseInt(line.substring(line.lastIndexOf(", ") + 2, line.lastIndexOf(" left")));
        Phone.waitFor("the client to show the wolf's hit points", new Phone.Condition() {
            public boolean holds() {
                return wolf.hp <= left;
            }
        }, 3000);
        assertEquals(wolf, TargetSelector.target); // its card on the HUD
        Fight.waitForLog("Волк " + Fight.WOLF + " dies");
        assertTrue(Fight.count("Hero hits Волк " + Fight.WOLF) >= 2);
        Phone.waitFor("the wolf to leave", new Phone.Condition() {
            public boolean holds() {
                return Fight.unit(Fight.WOLF) == null;
            }
        }, 5000);
        assertTrue("no longer attacking", PlayerUnit.getInstance().getState() != 103);
        assertEquals(10, PlayerUnit.getInstance().tileX); // experience (772)
    }

    @Test
    public void thePlayerDiesAndRevives() throws Exception {
        engage(Fight.BEAR);
        Fight.waitForLog("Hero dies");
        Phone.waitFor("death", new Phone.Condition() {
            public boolean holds() {
                return PlayerUnit.getInstance().getState() == 11 && "death".equals(Phone.topForm());
            }
        }, 3000);
        assertEquals(0, PlayerUnit.getInstance().hp);
        Accounts.waitForForm("death");
        Phone.press(Phone.FIRE);
        Fight.waitForLog("Hero revives");
        Phone.waitFor("the player back", new Phone.Condition() {
            public boolean holds() {
                return PlayerUnit.getInstance().getState() != 11;
            }
        }, 3000);
        assertEquals(PlayerUnit.getInstance().hpMax, PlayerUnit.getInstance().hp);
        assertNull(Phone.topForm());
        // issue 19, item 3: the names stay (the player's own, yellow, below the HUD and the minimap)
        assertTrue(Screen.count(java.util.Arrays.copyOfRange(Screen.grab(), 80 * 240, 280 * 240), 0xFFFF00) > 0);
    }
}
