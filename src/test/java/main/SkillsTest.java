package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameUnit;
import unnamed.ItemInfo;
import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Issue 12, job 4: the skill table (1796), a cast with its cast bar (state 6, 1796 then 1793) and
 * cooldown; a quick-use item (1561); gathering and stopping (2052 / 2049); and the code's own
 * refusals: a skill for an enemy with no target, a skill still cooling down. (Named in the order
 * they run: a refused skill starts no cooldown, a cast one does.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
    static final int HTTP = 18124, TCP = 19124, PING = 20124;

    @BeforeClass
    public static void enter() throws Exception {
        Fight.enter(HTTP, TCP, PING);
        // keys 1-3 keep the server's skills (784); 4 potion, 5 gather, put there by the skill bar form
        // (issue 18, job 3)
        SkillBarTest.putOnBar("14", "3a", "17", "4a");
    }

    @Test
    public void aSkillCoolingDownIsRefused() throws Exception {
        TargetSelector.instance.setTarget(Fight.WOLF2, false);
        Phone.press('1');
        Fight.waitForLog("Hero uses Удар on Волк " + Fight.WOLF2);
        Fight.pressForMessage('1', "Время охлаждения недостигнуто");
        Thread.sleep(500);
        assertEquals(1, Fight.count("Hero uses Удар"));
    }

    @Test
    public void aSkillAtTheTargetsPlaceGoesOffWithoutATarget() throws Exception {
        SkillBarTest.putOnBar("Взрыв", "5a");
        TargetSelector.target = null;
        Phone.press('6');
        Fight.waitForLog("Hero uses Взрыв on self");
    }

    @Test
    public void aSkillWithoutATargetIsRefused() throws Exception {
        TargetSelector.target = null;
        Fight.pressForMessage('2', "Навык не может действовать");
        Thread.sleep(500);
        assertEquals(0, Fight.count("Hero starts Огонь"));
        assertTrue(PlayerUnit.getInstance().getState() != 6);
    }

    @Test
    public void skillsItemsAndGathering() throws Exception {
        assertEquals(4, PlayerUnit.getSkillTable().size());
        ItemInfo fire = (ItemInfo) PlayerUnit.getSkillTable().get("Огонь"); // needs (1792) read past the unknown "Щит"
        assertEquals(2, fire.minAtk);
        assertEquals(2, fire.minDef);
        final GameUnit wolf = Fight.unit(Fight.WOLF);
        TargetSelector.instance.setTarget(Fight.WOLF, false);
        Phone.press('2');
        assertEquals("the cast bar", 6, PlayerUnit.getInstance().getState());
        Fight.waitForLog("Hero uses Огонь on Волк " + Fight.WOLF);
        assertTrue("1796 at the start, 1793 when it lands", Fight.index("Hero starts Огонь") < Fight.index("Hero uses Огонь"));
        Phone.waitFor("the wolf hurt", new Phone.Condition() {
            public boolean holds() {
                return wolf.hp < wolf.hpMax;
            }
        }, 3000);
        Phone.press('4');
        Fight.waitForLog("Hero uses item 0");
        Phone.press('4'); // the potion's own 5 s
        Phone.press('5');
        Fight.waitForLog("Hero gathers");
        Phone.waitFor("gathering", new Phone.Condition() {
            public boolean holds() {
                return PlayerUnit.getInstance().getState() == 9 && GameCanvas.instance.canAcceptInput();
            }
        }, 3000);
        Phone.press('5');
        Fight.waitForLog("Hero stops gathering");
        Phone.waitFor("standing", new Phone.Condition() {
            public boolean holds() {
                return PlayerUnit.getInstance().getState() != 9;
            }
        }, 3000);
        assertEquals(1, Fight.count("Hero uses item 0"));
    }
}
