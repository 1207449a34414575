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

        // leave and restart: loading applies the saved settings (the static parts of the first
        // MIDlet stay in this JVM, so they are put back as a new VM has them)
        canvas.onEvent(null, "g:exit1");
        canvas.stopThread();
        canvas.midlet.notifyDestroyed();
        Widget.themeIndex = 0;
        ChatPanel.setMode((byte) 0);
        SplashScreen.images = new javax.microedition.lcdui.Image[14];
        final GameCanvas restarted = Phone.startToSoundQuestion("");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the saved settings applied", new Phone.Condition() {
            public boolean holds() {
                return Widget.themeIndex == 2 && ChatPanel.displayMode == 1;
            }
        }, 10000);
        assertEquals(2, restarted.settings[0]);
        assertEquals(1, restarted.settings[10]);
        restarted.stopThread();
    }
}
