package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameUnit;
import unnamed.TargetSelector;

/**
 * Issue 18, job 11: the 3D scene is not drawn, so a user taps just below the name a unit shows;
 * the placeholder model stands there like a figure under its name. A tap under another player's
 * name selects him, a second tap opens the server's form about him, and its link invites him.
 */
public class TapSelectTest {
    @Test
    public void aTapUnderAPlayersNameSelectsHimAndASecondOpensHisForm() throws Exception {
        GameCanvas canvas = SecondClient.heroInWorld(Accounts.freePort(), Accounts.freePort(), Accounts.freePort());
        // a tap on the ground walks the player off the spot where new roles start, where Пётр comes
        // in; low on the right, above the bar, no unit stands there while the units come in
        Phone.tap(200, 280);
        float[] was;
        do {
            was = TargetSelector.current.getTranslation().clone();
            InWorld.frames(2);
        } while (was[0] != TargetSelector.current.getTranslation()[0] || was[2] != TargetSelector.current.getTranslation()[2]);
        SecondClient petr = new SecondClient(InWorld.tcp).enter("petr", "pw", "Пётр");
        GameUnit unit = Fight.waitForUnit(petr.id);

        // where SplashScreen draws the name (its top edge), then a few pixels below its line
        float[] p = new float[4];
        System.arraycopy(unit.getTranslation(), 0, p, 0, 3);
        p[1] += unit.hasSub ? 23 : 20;
        p[3] = 1;
        canvas.camera.transform.transform(p);
        p[3] = 1;
        canvas.camera.projection.transform(p);
        final int x = (int) ((p[0] / p[3] + 1) * GameCanvas.screenWidth / 2);
        final int y = (int) ((1 - p[1] / p[3]) * GameCanvas.screenHeight / 2) + GameCanvas.lineHeight + 4;
        // his figure stands there once his model has come in
        final long id = petr.id;
        Phone.waitFor("Пётр under his name", new Phone.Condition() {
            public boolean holds() {
                return Fight.shows(id, x, y);
            }
        }, 5000);
        Phone.tap(x, y);
        assertEquals(unit, TargetSelector.target);
        Phone.tap(x, y);
        Accounts.waitForForm("who");
        Forms.run("r:a10:" + petr.id);
        assertEquals("Приглашение отправлено.", Accounts.message());
    }
}
