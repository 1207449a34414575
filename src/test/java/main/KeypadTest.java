package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BaseCanvas;

/**
 * Job 4 of issue 14: on a touch screen a tap at the bottom left of the world shows the on-screen
 * keypad in the lowest quarter (the game keeps the rest); its keys act as the phone's keys, and the
 * same tap, now above the keypad, hides it.
 */
public class KeypadTest {

    @Test
    public void theKeypadIsToggledAndItsKeysActAsThePhones() throws Exception {
        InWorld.start();
        InWorld.waitForWorld();
        Phone.tap(10, 320 - 33);
        InWorld.frames(2);
        assertTrue(BaseCanvas.softKeysVisible);
        assertEquals(240, BaseCanvas.screenHeight);

        // the up arrow (second cell of the top row) walks forward while it is held
        String before = InWorld.clientPosition();
        GameCanvas.instance.pointerPressed(60, 250);
        InWorld.frames(8);
        GameCanvas.instance.pointerReleased(60, 250);
        InWorld.frames(1);
        assertFalse("walked", before.equals(InWorld.clientPosition()));

        // R (third cell of the bottom row) is the right soft key: the shortcut form, then closing it
        Phone.tap(100, 310);
        Accounts.waitForForm("sc");
        Phone.tap(100, 310);
        InWorld.frames(2);
        assertEquals(null, Phone.topForm());

        Phone.tap(10, 240 - 33);
        InWorld.frames(2);
        assertFalse(BaseCanvas.softKeysVisible);
        assertEquals(320, BaseCanvas.screenHeight);
        // issue 19, item 6: the 3D view fills the keypad's quarter again (a fresh frame is white
        // where nothing paints)
        assertEquals(0, Screen.count(java.util.Arrays.copyOfRange(Screen.grab(), 240 * 240, 285 * 240), 0xFFFFFF));
    }
}
