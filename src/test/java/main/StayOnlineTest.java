package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayerUnit;

/**
 * Issue 12, job 6 and issue 18, job 5: stay online - with no skill chosen the toggle (event 43,
 * b.xmld entry 18, put on key 7 by the skill bar form) shows the code's message; the shortcut
 * form's "Автобой" (g:sos) chooses one (g:stay, 788); the toggle then turns the mode on (1801) and
 * the player, given an enemy (#), opens on it and fights by itself.
 */
public class StayOnlineTest {
    static final int HTTP = 18126, TCP = 19126, PING = 20126;

    @Test
    public void thePlayerFightsByItself() throws Exception {
        Fight.enter(HTTP, TCP, PING);
        SkillBarTest.putOnBar("18", "6a");
        Phone.press('7');
        assertEquals("Недостаточно очков", Accounts.message());
        Phone.press(Phone.SOFT_RIGHT);
        InWorld.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("sc");
        Forms.run("g:sos");
        Accounts.waitForForm("soset");
        SkillBarTest.fire("Удар");
        SkillBarTest.fire("1a"); // the first slot stays empty
        SkillBarTest.fire("ok");
        Fight.waitForLog("Hero stay skills null:Удар:null");
        assertEquals("Удар", PlayerUnit.getInstance().weaponSlots[1]);
        assertEquals(null, Phone.topForm());
        Phone.press('7');
        Fight.waitForLog("Hero stay mode on");
        assertTrue(PlayerUnit.getInstance().inStayMode);
        Phone.press('#');
        Fight.waitForLog("Hero uses Удар on Волк " + Fight.WOLF);
        Fight.waitForLog("Hero hits Волк " + Fight.WOLF);
    }
}
