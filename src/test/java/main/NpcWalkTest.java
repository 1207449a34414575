package main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUnit;
import unnamed.TargetSelector;

/** Issue 18, job 6: the link of the server's quest panel (g:lookNpc) walks the player to its NPC. */
public class NpcWalkTest {
    @Test
    public void theQuestLinkWalksThePlayerToTheNpc() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        GameUnit found = null;
        for (int i = 0; i < TargetSelector.instance.objects.size(); i++) {
            Object o = TargetSelector.instance.objects.get(i);
            if (o instanceof GameUnit && "Старейшина".equals(((GameUnit) o).name)) {
                found = (GameUnit) o;
            }
        }
        final GameUnit npc = found;
        for (int i = 0; i < 20 && cells(npc) < 3; i++) {
            InWorld.press(Phone.UP); // away from the NPC first
            InWorld.waitForServerToFollow();
        }
        assertTrue("away from the NPC", cells(npc) >= 3);

        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8); // the menu icon
        Forms.run("r:600");
        Accounts.waitForForm("panel");
        ChatTest.fire("go");
        assertNull("the link closes the forms", Phone.topForm());
        Phone.waitFor("the walk to the NPC", new Phone.Condition() {
            public boolean holds() {
                return cells(npc) <= 1.5f;
            }
        }, 15000);
        assertTrue("the minimap's mark at the NPC", Math.abs(SplashScreen.markX - npc.tile[0]) <= 1);
        InWorld.waitForServerToFollow();
        // the server has the player beside its NPC (a cell is 20 units along x)
        String[] server = InWorld.serverPosition().split(",");
        float[] t = npc.getTranslation();
        assertTrue("beside the NPC", Math.abs(Integer.parseInt(server[0]) - (2 * t[0] + 2 * t[2]
                + CoreMessageHandler.pixelSize)) <= 30 && Math.abs(Integer.parseInt(server[1]) - (t[2] - t[0])) <= 30);
    }

    /** How many cells (10 units) the player stands from the unit. */
    static float cells(GameUnit at) {
        float[] me = TargetSelector.current.getTranslation();
        float[] it = at.getTranslation();
        return Math.max(Math.abs(me[0] - it[0]), Math.abs(me[2] - it[2])) / 10;
    }
}
