package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Issue 12, job 6: stay online - with no skill chosen the toggle (event 43, b.xmld entry 18 on key
 * 7) shows the code's message; g:sos's form chooses one (g:stay, 788); the toggle then turns the
 * mode on (1801) and the player, given an enemy, opens on it and fights by itself.
 */
public class StayOnlineTest {
    static final int HTTP = 18126, TCP = 19126, PING = 20126;

    @Test
    public void thePlayerFightsByItself() throws Exception {
        GameCanvas canvas = Fight.enter(HTTP, TCP, PING);
        canvas.onEvent(null, "g:export:Удар:Огонь:Лечение:null:null:null:18:null:null:null:null:null:null:null:null:null:null:null");
        Phone.press('7');
        assertEquals("Недостаточно очков", Accounts.message());
        Phone.press(Phone.SOFT_RIGHT);
        canvas.onEvent(null, "g:sos");
        Accounts.waitForForm("soset");
        SkillBarTest.fire("Удар");
        SkillBarTest.fire("0a");
        SkillBarTest.fire("ok");
        Fight.waitForLog("Hero stay skills Удар:null:null");
        assertEquals("Удар", PlayerUnit.getInstance().weaponSlots[0]);
        Phone.press('7');
        Fight.waitForLog("Hero stay mode on");
        assertTrue(PlayerUnit.getInstance().inStayMode);
        TargetSelector.instance.setTarget(Fight.WOLF, false);
        Fight.waitForLog("Hero uses Удар on Волк " + Fight.WOLF);
        Fight.waitForLog("Hero hits Волк " + Fight.WOLF);
    }
}
