package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayerUnit;
import unnamed.TargetSelector;

/**
 * Job 2 of issue 11: the arrow keys (bound by /b.xmld to PlayerUnit events 11 and 10) walk and
 * turn the player; the client reports each walk as a 776 delta and the server's position follows.
 */
public class WalkTest {
    @Test
    public void upWalksLeftTurnsAndTheServerFollows() throws Exception {
        GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        // the camera starts at the fixed angle (mode 2), where the turn keys do not turn
        canvas.onEvent(null, "g:setview");
        assertEquals(0, PlayerUnit.getInstance().rotationMode);
        float[] a = position();
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] b = position();
        assertTrue("a step forward", distance(a, b) > 1);

        InWorld.press(Phone.LEFT);
        InWorld.press(Phone.LEFT);
        InWorld.press(Phone.LEFT);
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] c = position();
        assertTrue("a step forward", distance(b, c) > 1);
        assertTrue("in another direction", Math.abs(sine(a, b, c)) > 0.05);
    }

    /** x and z of the player. */
    static float[] position() {
        float[] t = TargetSelector.current.getTranslation();
        return new float[] {t[0], t[2]};
    }

    static float distance(float[] a, float[] b) {
        return (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]));
    }

    /** The sine of the turn from the walk a-b to the walk b-c. */
    static float sine(float[] a, float[] b, float[] c) {
        float cross = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
        return cross / distance(a, b) / distance(b, c);
    }
}
