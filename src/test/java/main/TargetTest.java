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
 * name-label filter (b.xmld entries 11, 12, 13, put on keys 1-3 through the skill bar) - and by
 * tapping the unit.
 */
public class TargetTest {
    static final int HTTP = 18122, TCP = 19122, PING = 20122;

    @Test
    public void keysAndATapPickTargets() throws Exception {
        GameCanvas canvas = Fight.enter(HTTP, TCP, PING);
        canvas.onEvent(null, "g:export:11:12:13:null:null:null:null:null:null:null:null:null:null:null:null:null:null:null");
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
        Fight.tap(Fight.BOAR);
        assertEquals(Fight.unit(Fight.BOAR), TargetSelector.target);
    }
}
