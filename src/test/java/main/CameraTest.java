package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayerUnit;

/**
 * Job 4 of issue 11: g:setview cycles the camera modes 0, 1, 2; the key bound to PlayerUnit event
 * 42 (digit 0) sets mode 0; in mode 2 (fixed angle) the turn keys do not turn.
 */
public class CameraTest {
    @Test
    public void setviewCyclesTheModesAndTheFixedAngleKeepsTheHeading() throws Exception {
        GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        PlayerUnit player = PlayerUnit.getInstance();
        int mode = player.rotationMode;
        for (int i = 1; i <= 3; i++) {
            canvas.onEvent(null, "g:setview");
            assertEquals((mode + i) % 3, player.rotationMode);
        }
        while (player.rotationMode != 2) {
            canvas.onEvent(null, "g:setview");
        }
        float[] a = WalkTest.position();
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] b = WalkTest.position();
        InWorld.press(Phone.LEFT);
        InWorld.press(Phone.LEFT);
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] c = WalkTest.position();
        assertTrue("walked on", WalkTest.distance(b, c) > 1);
        assertEquals("the same heading", 0, WalkTest.sine(a, b, c), 0.02);

        InWorld.press('0');
        assertEquals(0, player.rotationMode);
    }
}
