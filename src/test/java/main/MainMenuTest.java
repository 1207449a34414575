package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Main-menu navigation: keys wrap around the eight items, a tap on a row moves the cursor, a second tap selects. */
public class MainMenuTest {

    @Test
    public void keysWrapAndTouchSelectsOnSecondTap() throws Exception {
        GameCanvas canvas = Phone.startToMenu("");
        SplashScreen menu = canvas.menuScreen;
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 7, menu.scrollIndex);
        Phone.press(Phone.DOWN);
        assertEquals("down from the last item wraps to the first", 0, menu.scrollIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.scrollIndex);
        Phone.press(Phone.UP);
        assertEquals(0, menu.scrollIndex);

        // the cursor stands on row 1 of the window; row 3 shows item 2, "Режим сети": the first tap
        // moves the cursor there, the second opens it
        assertEquals(1, menu.selectedLine);
        int y = menu.menuTop + 3 * 37 + 10;
        Phone.tap(120, y);
        assertEquals(2, menu.scrollIndex);
        assertNull(Phone.topForm());
        Phone.tap(120, y);
        assertEquals("cm", Phone.topForm());
    }
}
