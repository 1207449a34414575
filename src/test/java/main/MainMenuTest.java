package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Main-menu navigation: keys wrap around the eight items; a tap on a row moves the cursor to the
 * item it shows (the window wraps past the end of the list), a tap on the cursor's row selects.
 */
public class MainMenuTest {

    @Test
    public void keysWrapAndTouchSelectsOnSecondTap() throws Exception {
        GameCanvas canvas = Phone.startToMenu("");
        SplashScreen menu = canvas.menuScreen;
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 7, menu.scrollIndex);

        // the window now shows items 7, 0, 1, 2, 3 with the cursor on row 0: row 3 shows item 2
        assertEquals(0, menu.selectedLine);
        Phone.tap(120, menu.menuTop + 3 * 37 + 10);
        assertEquals(2, menu.scrollIndex);
        assertNull(Phone.topForm());

        for (int i = 2; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(7, menu.scrollIndex);
        Phone.press(Phone.DOWN);
        assertEquals("down from the last item wraps to the first", 0, menu.scrollIndex);

        // item 2, "Режим сети": a tap on the cursor's row opens it
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.tap(120, menu.menuTop + menu.selectedLine * 37 + 10);
        assertEquals("cm", Phone.topForm());
    }
}
