package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUnit;
import unnamed.LayoutState;
import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Issue 13, job 4: a team made through the server (invite, accept, hand the lead over, leave); the
 * server's unit-list records fill the player's team, and the team and group forms open as leader and
 * as member.
 */
public class TeamTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void teamAndGroupFormsFollowTheServersUnitLists() throws Exception {
        final GameCanvas canvas = SecondClient.heroInWorld(HTTP, TCP, PING);
        SecondClient petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
        long hero = PlayerUnit.getInstance().nodeId;
        canvas.onEvent(null, "g:team:0");
        assertEquals("У вас нет команды!", Accounts.message());
        Forms.closeAll();

        // the player form's link invites Пётр, whose client gets the server's form and accepts
        canvas.onEvent(null, "r:a10:" + petr.id);
        assertEquals("Приглашение отправлено.", Accounts.message());
        petr.next(260); // the server's invitation form
        petr.send(0xA11, SecondClient.utf("" + hero));
        Phone.waitFor("the team", new Phone.Condition() {
            public boolean holds() {
                return PlayerUnit.getInstance().units.size() == 1;
            }
        }, 5000);
        assertEquals("Пётр", ((GameUnit) PlayerUnit.getInstance().units.get(0)).name);
        assertEquals(TargetSelector.current, PlayerUnit.getInstance().target);
        Forms.closeAll();

        // a line at the top (the server's notice on the stay-mode toggle, 1801) moves the team list
        // down once: Пётр's icon frame stays beside his name
        canvas.onEvent(null, "r:709:");
        Phone.waitFor("the notice at the top", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.messageQueue.size() > 0 && "1".equals(GameCanvas.messageQueue.get(0).toString());
            }
        }, 5000);
        int top = 45 + LayoutState.lineHeight + 4;
        assertTrue("the icon's frame by the name", HudTest.count(Screen.grab(), 0xFFF999, 24, top + 6, 48, top + 20) > 20);
        canvas.onEvent(null, "g:team:0");
        assertEquals("team1", Phone.topForm());
        Forms.closeAll();
        canvas.onEvent(null, "g:team:1");
        assertEquals("group1", Phone.topForm());

        // g:team1 lists the units; picking Пётр there hands him the lead
        Forms.run("g:team1:a14");
        Forms.run("r1:a14:" + petr.id);
        assertEquals("Пётр теперь лидер.", Accounts.message());
        assertEquals("Пётр", PlayerUnit.getInstance().target.name);
        Forms.closeAll();
        canvas.onEvent(null, "g:team:0");
        assertEquals("team2", Phone.topForm());
        Forms.closeAll();
        canvas.onEvent(null, "g:team:1");
        assertEquals("group2", Phone.topForm());
        Forms.run("r:a12:0");
        assertEquals("Вы покинули команду.", Accounts.message());
        assertTrue(PlayerUnit.getInstance().units.isEmpty());
    }
}
