/*
 * Enters the world with a new role and checks that the story crawl (sub-state 2 of world state 4)
 * stays up by itself until key 0 ends it, back at sub-state 0.
 */
package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue 19, job 7: a newly created role's first entry shows the story crawl; key 0 skips it. */
public class StoryTest {

    @Test
    public void aNewRoleSeesTheStoryOnceAndZeroSkipsIt() throws Exception {
        InWorld.start();
        Phone.waitFor("the world", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 4 && GameCanvas.subState == 2;
            }
        }, 15000);
        // Two seconds with no key pressed show that the crawl is not ended by a timer.
        Thread.sleep(2000);
        assertEquals("the story stays until skipped", 2, GameCanvas.subState);
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the story skipped", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 0;
            }
        }, 5000);
    }
}
