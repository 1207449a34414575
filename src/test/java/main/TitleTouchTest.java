package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The sound question answered by touch: the bottom right corner means no sound. */
public class TitleTouchTest {

    @Test
    public void tapOnBottomRightCornerTurnsSoundOff() throws Exception {
        final GameCanvas canvas = Phone.startToSoundQuestion("");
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
