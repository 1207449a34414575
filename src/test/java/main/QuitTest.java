/*
 * Walks the quit flow from the main menu with key presses and one tap, checking screenState after
 * each step: the confirmation (9), back to the menu (2), the confirmation again, the more-games
 * screen (10), and finally the emulator reporting another current MIDlet.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: the confirmation screen (back or on), the "more games" screen, leaving the MIDlet. */
public class QuitTest {

    @Test
    public void confirmThenMoreGamesThenLeave() throws Exception {
        final GameCanvas canvas = Phone.startToMenu("");
        assertSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("left soft key: back to the menu", 2, GameCanvas.screenState);

        // Back on the menu, FIRE alone reopens the confirmation.
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.screenState);
        Phone.tap(230, 310);
        assertEquals("bottom right corner: on to the more-games screen", 10, GameCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to leave", new Phone.Condition() {
            public boolean holds() {
                return canvas.midlet != MIDletBridge.getCurrentMIDlet();
            }
        }, 5000);
    }
}
