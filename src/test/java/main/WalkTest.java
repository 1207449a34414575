package main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TargetSelector;

/**
 * Job 2 of issue 11: the arrow keys (bound by /b.xmld to PlayerUnit events 11 and 10) walk and
 * turn the player; the client reports each walk as a 776 delta and the server's position follows.
 */
public class WalkTest {
    static final int HTTP = 18312, TCP = 19312, PING = 20312;

    @Test
    public void upWalksLeftTurnsAndTheServerFollows() throws Exception {
        InWorld.start(HTTP, TCP, PING);
        InWorld.waitForWorld();
        float[] a = position();
        for (int i = 0; i < 10; i++) {
            GameCanvas g = GameCanvas.instance;
            System.out.println("DIAG idle=" + g.isIdle() + " layer=" + g.getCurrentLayer() + " slot10=" + g.mapTable.slots[10] + " state=" + GameCanvas.screenState + " sub=" + GameCanvas.subState + " pos=" + InWorld.clientPosition() + " ctl=" + unnamed.PlayerUnit.getInstance().currentState);
            g.keyPressed(Phone.UP);
            Thread.sleep(150);
            System.out.println("DIAG held any=" + g.hasAnyKeyState() + " pos=" + InWorld.clientPosition());
            g.keyReleased(Phone.UP);
            Thread.sleep(300);
        }
        InWorld.waitForServerToFollow();
        float[] b = position();
        assertTrue("a step forward", distance(a, b) > 1);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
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
