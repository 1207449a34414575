package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.FormElement;

/** Help and about from the main menu (closed by the right soft key, or its corner), and the message form with links. */
public class FormsTest {

    @Test
    public void helpAboutAndTheInGameMenus() throws Exception {
        GameCanvas canvas = Phone.startToMenu("");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("help", Phone.topForm());
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.topForm());

        // "Об игре" is item 6: three taps above the list step back to it from item 1 (wrapping), a tap
        // on the cursor's row selects
        Phone.tap(120, canvas.menuScreen.menuTop - 5);
        Phone.tap(120, canvas.menuScreen.menuTop - 5);
        Phone.tap(120, canvas.menuScreen.menuTop - 5);
        assertEquals(6, canvas.menuScreen.scrollIndex);
        Phone.tap(120, canvas.menuScreen.menuTop + canvas.menuScreen.selectedLine * 37 + 10);
        assertEquals("about", Phone.topForm());
        Phone.tap(230, 315);
        assertNull("the bottom right corner closes a form", Phone.topForm());

        // the message template (message.xml) takes text with links in it, as g:cnet (setCm's help link) sends
        canvas.onEvent(null, "g:cnet");
        assertEquals("msg", Phone.topForm());
        FormElement message = canvas.getTopLayer();
        String texts = "";
        for (int i = 0; i < message.getChildCount(); i++) {
            texts += message.getChild(i).getText() + "|";
        }
        assertTrue(texts, texts.indexOf("|CMNET/GPRS интернет|") >= 0);
        Phone.settle();
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Phone.topForm());
    }
}
