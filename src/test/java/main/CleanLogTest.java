package main;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Issue 19, items 4 and 5: nothing is thrown through login and entry (the server's roles wear
 * attachment 30, whose model the data must hold), nor while the phone's text box covers the world
 * (the game then paints its frames into a 1x1 scratch image, minimap and all).
 */
public class CleanLogTest {
    @Test
    public void nothingIsThrownThroughEntryNorUnderATextBox() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, "UTF-8"));
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        InWorld.frames(6); // the roles' looks are put on one every third frame
        assertFalse(err.toString("UTF-8"), err.toString("UTF-8").contains("Exception"));

        // the guest's reminder, a small form over the world: fire on its name field edits it
        canvas.onEvent(null, "g:pop:/xml/LoginClew.xml");
        Accounts.waitForForm("clew");
        Accounts.focus("name");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the text box", new Phone.Condition() {
            public boolean holds() {
                return !canvas.isShown();
            }
        }, 5000);
        InWorld.frames(3);
        assertFalse(err.toString("UTF-8"), err.toString("UTF-8").contains("Exception"));
    }
}
