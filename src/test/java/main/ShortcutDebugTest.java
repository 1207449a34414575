package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3 of issue 14: in the world the shortcut icon (bottom left) and the key bound to event 9 (the
 * right soft key) open shortcut.xml; controller event 24588 turns the black debug screen with the
 * cache line on and off.
 */
public class ShortcutDebugTest {

    @Test
    public void theShortcutFormAndTheDebugScreen() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        Phone.tap(10, 310);
        Accounts.waitForForm("sc");
        InWorld.press(Phone.SOFT_RIGHT);
        assertEquals(null, Phone.topForm());
        InWorld.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("sc");
        InWorld.press(Phone.SOFT_RIGHT);

        canvas.handleEvent(24588, null, null);
        int[] frame = Screen.grab();
        assertTrue("black", Screen.count(frame, 0) > frame.length * 9 / 10);
        assertTrue("the green cache line", Screen.count(frame, 0x00FF00) > 10);
        canvas.handleEvent(24588, null, null);
        frame = Screen.grab();
        assertTrue("the world again", Screen.count(frame, 0) < frame.length / 2);
    }
}
