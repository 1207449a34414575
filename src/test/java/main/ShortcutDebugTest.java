package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3 of issue 14 and jobs 9 and 10 of issue 18: in the world the shortcut icon (bottom left) and
 * the key bound to event 9 (the right soft key) open shortcut.xml, whose "Чат" and "Настройки" open
 * their forms and keep them open; the clear key (controller event 24588) turns the black debug
 * screen with the cache line on and off.
 */
public class ShortcutDebugTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void enter() throws Exception {
        canvas = InWorld.start();
        InWorld.waitForWorld();
    }

    @Test
    public void theShortcutFormOpensChatAndSettings() throws Exception {
        Phone.tap(10, 310);
        Accounts.waitForForm("sc");
        InWorld.press(Phone.SOFT_RIGHT);
        assertEquals(null, Phone.topForm());
        InWorld.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("sc");
        Forms.run("g:chat");
        Accounts.waitForForm("chatf");
        Forms.closeAll();
        InWorld.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("sc");
        Forms.run("g:popSet");
        Accounts.waitForForm("set");
        Forms.closeAll();
    }

    @Test
    public void theClearKeyTogglesTheDebugScreen() throws Exception {
        InWorld.press(-8);
        int[] frame = Screen.grab();
        assertTrue("black", Screen.count(frame, 0) > frame.length * 9 / 10);
        assertTrue("the green cache line", Screen.count(frame, 0x00FF00) > 10);
        InWorld.press(-8);
        frame = Screen.grab();
        assertTrue("the world again", Screen.count(frame, 0) < frame.length / 2);
    }
}
