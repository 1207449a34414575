/*
 * Checks the in-game menu: a tap on its icon opens the menu form, its item r:600 opens the quests
 * panel, and each controller event in the list brings up the panel with the matching title. One
 * canvas with a hero already in the world is set up once for the class, and the test closes every
 * form before tapping so that the tap reaches the icon.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 13, job 6: the in-game menu (its icon) and the server's panels that its items and the
 * controller events 24579 to 24587 open.
 */
public class MenuTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    static GameCanvas canvas;

    @BeforeClass
    public static void enter() throws Exception {
        canvas = SecondClient.heroInWorld(HTTP, TCP, PING);
    }

    @Test
    public void theMenuAndItsServerPanels() throws Exception {
        Forms.closeAll();
        // The menu icon sits in the bottom-right corner, 10 px in from the right edge and 8 px up
        // from the bottom.
        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        assertEquals("mm", Phone.topForm());
        Forms.run("r:600");
        Accounts.waitForForm("panel");
        assertEquals("Задания", canvas.getTopLayer().title);
        // each event's panel comes on top of the last
        final int[] events = { 24580, 24582, 24583, 24585, 24586, 24587, 24579 };
        final String[] titles = { "Персонаж", "Друзья", "Клан", "Рынок", "Почта", "Рейтинг", "Задания" };
        // Every panel is named "panel", so each step waits for the top layer's title to change
        // instead of the form name.
        for (int i = 0; i < events.length; i++) {
            canvas.handleEvent(events[i], null, null);
            final String title = titles[i];
            Phone.waitFor("panel " + title, new Phone.Condition() {
                public boolean holds() {
                    return title.equals(canvas.getTopLayer().title);
                }
            }, 5000);
        }
        Forms.closeAll();
        // With no form open, event 24587 alone opens the rating panel, which lists the hero.
        canvas.handleEvent(24587, null, null);
        Accounts.waitForForm("panel");
        assertTrue(Forms.texts().indexOf("Hero") >= 0);
    }
}
