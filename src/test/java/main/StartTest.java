/*
 * Drives the emulated phone to the sound question, answers it with the left soft key and follows
 * the screen states: the question at 0, the loading screen at 1 and the main menu at 2.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title screen, sound question, loading, main menu. */
public class StartTest {

    @Test
    public void leftSoftKeyTurnsSoundOnAndLoadingEndsInTheMainMenu() throws Exception {
        final GameCanvas canvas = Phone.startToSoundQuestion("");
        assertEquals(0, GameCanvas.screenState);
        // The left soft key answers yes, and the flag must already be set right after the press,
        // before loading starts.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(SplashScreen.soundStarted);
        Phone.waitFor("the loading screen", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 1;
            }
        }, 5000);
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 2;
            }
        }, 30000);
        // Loading must not turn the sound back off, and the menu opens on its first item with no
        // form above it.
        assertTrue(SplashScreen.soundStarted);
        assertEquals(0, canvas.menuScreen.scrollIndex);
        assertNull("no form over the menu", canvas.getCurrentLayer());
    }
}
