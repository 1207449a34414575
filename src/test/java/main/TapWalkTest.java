package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3 of issue 11: a tap on the ground picks the terrain mesh (userID 34567) and the player
 * walks to the picked point; a horizontal drag turns the player by -dx/2 degrees.
 */
public class TapWalkTest {
    @Test
    public void aTapWalksThereAndADragTurns() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        float[] a = WalkTest.position();
        Phone.tap(120, 250);
        InWorld.waitForServerToFollow();
        float[] b = WalkTest.position();
        assertTrue("walked to the tapped ground", WalkTest.distance(a, b) > 10);

        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] c = WalkTest.position();
        // 100 pixels to the left: 50 degrees to the left
        canvas.pointerPressed(200, 150);
        for (int x = 200; x >= 100; x -= 20) {
            Thread.sleep(40);
            canvas.pointerDragged(x, 150);
        }
        canvas.pointerReleased(100, 150);
        Thread.sleep(200);
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        float[] d = WalkTest.position();
        double turned = Math.toDegrees(Math.asin(WalkTest.sine(b, c, d)));
        assertEquals(50, Math.abs(turned), 8);
    }
}
