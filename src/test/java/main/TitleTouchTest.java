/*
 * Checks two things about the sound question, which is stage 1 of the menu screen. First, the
 * opening logo stays for more than a second before the question appears. Second, a tap answers it
 * only in the bottom right corner: a tap at mid-bottom is ignored, while a corner tap turns sound
 * off and leads to the main menu.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound question answered by touch: the bottom right corner means no sound. */
public class TitleTouchTest {

    @Test
    public void openingLogoStaysAboutTwoSeconds() throws Exception {
        final GameCanvas canvas = Phone.start("");
        // Timed from start, so the check below shows the logo lasted over a second rather than the
        // question coming at once.
        long shown = System.currentTimeMillis();
        Phone.waitFor("the sound question", new Phone.Condition() {
            public boolean holds() {
                return canvas.menuScreen.stage == 1;
            }
        }, 30000);
        assertTrue("the logo before the sound question", System.currentTimeMillis() - shown > 1000);
    }

    @Test
    public void tapOnBottomRightCornerTurnsSoundOff() throws Exception {
        final GameCanvas canvas = Phone.startToSoundQuestion("");
        // x = 100 on the bottom row lies outside the corner, so the stage must stay 1.
        Phone.tap(100, 310);
        assertEquals("a tap in the middle answers nothing", 1, canvas.menuScreen.stage);
        Phone.tap(230, 310);
        assertFalse(SplashScreen.soundStarted);
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 2;
            }
        }, 30000);
    }
}
