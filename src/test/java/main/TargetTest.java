package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUnit;
import unnamed.SceneMath;
import unnamed.SceneNode;
import unnamed.TargetSelector;

/**
 * Issue 12, job 2: picking a target by key - nearest (#), nearest enemy, next within range, the
 * name-label filter (b.xmld entries 11, 12, 13, put on keys 1-3 through the shortcut form's skill
 * bar form; issue 18, job 2) - and by tapping the unit.
 */
public class TargetTest {
    static final int HTTP = 18122, TCP = 19122, PING = 20122;

    @Test
    public void keysAndATapPickTargets() throws Exception {
        Fight.enter(HTTP, TCP, PING);
        SkillBarTest.putOnBar("11", "0a", "12", "1a", "13", "2a");
        Phone.press('#');
        SceneNode nearest = TargetSelector.target;
        assertNotNull("something within reach", nearest);
        assertTrue(SceneMath.distanceSquared(nearest, TargetSelector.current) <= 1600);
        Phone.press('1');
        SceneNode enemy = TargetSelector.target;
        assertNotNull(enemy);
        assertTrue("an enemy", (((GameUnit) enemy).flags & 0x1000000) != 0);
        Phone.press('2');
        assertNotNull(TargetSelector.target);
        assertNotSame("the next one", enemy, TargetSelector.target);
        assertTrue(SceneMath.distanceSquared(TargetSelector.target, TargetSelector.current) <= 1600);
        int mode = SplashScreen.labelMode;
        Fight.pressForMessage('3', "Прозвище не имеет значения");
        assertEquals(mode + 1, SplashScreen.labelMode);
        waitForAStep(Fight.unit(Fight.BOAR));
        Fight.tap(Fight.BOAR);
        assertEquals(Fight.unit(Fight.BOAR), TargetSelector.target);
    }

    /**
     * Waits until the unit has taken its next step (the server moves the monsters every 4 s) and
     * stands again, so that it stands while the tap looks for it.
     */
    static void waitForAStep(final GameUnit unit) throws InterruptedException {
        final String at = place(unit);
        Phone.waitFor("a step", new Phone.Condition() {
            public boolean holds() {
                return !at.equals(place(unit));
            }
        }, 6000);
        for (String last = ""; !last.equals(place(unit)); InWorld.frames(3)) {
            last = place(unit);
        }
    }

    private static String place(GameUnit unit) {
        return unit.getTranslation()[0] + "," + unit.getTranslation()[2];
    }
}
