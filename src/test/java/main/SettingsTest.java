package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Widget;

/**
 * Job 1 of issue 14: g:popSet shows setform.xml filled from the current settings; its "Сохранить"
 * sends g:chaUI and g:setting, which apply the settings, keep them in record usset and send 4610,
 * 772 and 775; a restart reads them back.
 */
public class SettingsTest {

    @Test
    public void theSettingsFormAppliesSavesAndKeepsTheSettings() throws Exception {
        final GameCanvas canvas = InWorld.start();
        InWorld.waitForWorld();
        canvas.onEvent(null, "g:popSet");
        Widget music = Accounts.waitForForm("set").findByName("10");
        // music was turned off on the title screen
        assertEquals("Выкл", music.getText());

        Accounts.focus("0");
        InWorld.press(Phone.FIRE);
        InWorld.press(Phone.FIRE);
        Accounts.focus("3");
        InWorld.press(Phone.FIRE);
        assertEquals("1 строка", canvas.getTopLayer().findByName("3").getText());
        Accounts.focus("ok");
        InWorld.press(Phone.FIRE);
        InWorld.waitForLog("settings switches");
        assertNotNull("4610", InWorld.lastLog("channels closed"));
        assertNotNull("772", InWorld.lastLog("settings timers"));
        assertEquals(2, Widget.themeIndex);
        assertEquals(1, ChatPanel.displayMode);
        RecordStore rs = RecordStore.openRecordStore("usset", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("the theme", 2, saved[0]);
        assertEquals("the chat mode", 1, saved[3]);
        assertEquals("music off", 1, saved[10]);

        // the form shows what was saved when it opens again
        canvas.onEvent(null, "g:popSet");
        assertEquals("Тема 3", Accounts.waitForForm("set").findByName("0").getText());

        // a restart applies the saved settings while it loads
        canvas.stopThread();
        canvas.midlet.notifyDestroyed();
        Widget.themeIndex = 0;
        ChatPanel.setMode((byte) 0);
        GameCanvas restarted = Phone.startToMenu();
        assertEquals(2, restarted.settings[0]);
        assertEquals(2, Widget.themeIndex);
        assertEquals(1, ChatPanel.displayMode);
        restarted.stopThread();
    }
}
