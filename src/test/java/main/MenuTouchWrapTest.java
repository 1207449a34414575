package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A tap on a row that shows an item past the end of the list (the window wraps) moves the cursor to that item. */
public class MenuTouchWrapTest {

    @Test
    public void tapOnAWrappedRowSelectsTheItemItShows() throws Exception {
        GameCanvas canvas = Phone.startToMenu("");
        SplashScreen menu = canvas.menuScreen;
        Phone.press(Phone.UP);
        // the window now shows items 7, 0, 1, 2, 3 with the cursor on row 0
        assertEquals(7, menu.scrollIndex);
        assertEquals(0, menu.selectedLine);
        int y = menu.menuTop + 3 * 37 + 10;
        Phone.tap(120, y);
        assertEquals(2, menu.scrollIndex);
        Phone.tap(120, y);
        assertEquals("cm", Phone.topForm());
    }
}
