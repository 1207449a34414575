/*
 * Picks a built-in theme with g:chaUI, then sets an own link colour through the settings form and
 * checks the drawn frame, the canvas settings and the SetUi record store. The same XML form is
 * opened twice: first to see the links drawn in the colours at index 2 of Widget.themeColors,
 * then, after the own colour is saved, to see them drawn in 0x990000.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Widget;

/**
 * Job 2 of issue 14: g:chaUI picks one of the themes, and setui.xml's g:adduic the player's own
 * colours (theme 4, kept in record SetUi); the links of the forms opened after it are drawn in them.
 */
public class ThemesTest {

    @Test
    public void aThemeAndOwnColoursColourTheForms() throws Exception {
        GameCanvas canvas = Phone.startToMenu("");
        // Theme 0's link colour is read before the switch so that the frame can be shown to
        // contain none of it.
        int themeZeroLinks = Widget.themeColors[0][8];
        canvas.onEvent(null, "g:chaUI:2");
        canvas.onEvent(null, "g:family:/xml/setui.xml");
        Accounts.waitForForm("ui");
        int[] frame = Screen.grab();
        assertTrue("links in theme 3's colour", Screen.count(frame, Widget.themeColors[2][8]) > 20);
        assertEquals(0, Screen.count(frame, themeZeroLinks));

        // own colours: links dark red
        Accounts.focus("c8");
        // The caret is moved six places left before the six hex digits are typed, and the field
        // must then read exactly 990000.
        for (int i = 0; i < 6; i++) {
            Screen.press(Phone.LEFT);
        }
        for (int i = 0; i < 6; i++) {
            Screen.press("990000".charAt(i));
        }
        assertEquals("990000", canvas.getTopLayer().findByName("c8").getText());
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the form to close", new Phone.Condition() {
            public boolean holds() {
                return Phone.topForm() == null;
            }
        }, 5000);
        assertEquals(4, Widget.themeIndex);
        assertEquals("the settings keep the theme", 4, canvas.settings[0]);
        RecordStore rs = RecordStore.openRecordStore("SetUi", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        // The saved record is 30 bytes long, and byte 24 must hold 0x99 and byte 25 zero, the
        // first two bytes of the typed 990000.
        assertEquals(30, saved.length);
        assertEquals((byte) 0x99, saved[24]);
        assertEquals(0, saved[25]);
        assertEquals((byte) 0xFF, saved[6]);

        canvas.onEvent(null, "g:family:/xml/setui.xml");
        Accounts.waitForForm("ui");
        assertTrue("links in the own colour", Screen.count(Screen.grab(), 0x990000) > 20);
    }
}
