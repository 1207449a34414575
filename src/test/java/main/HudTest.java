package main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TargetSelector;

/**
 * Issue 12, job 8: what the HUD draws of the units - name labels in their colours (red for an
 * enemy, green for a friendly unit, yellow for the player), the target's card at the top and the
 * cooldown over a used skill's cell on the bar.
 */
public class HudTest {
    static final int HTTP = 18127, TCP = 19127, PING = 20127;
    static final int W = 240, H = 320;

    /** Pixels of exactly this colour in the rectangle. */
    static int count(int[] pixels, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (pixels[y * W + x] == color) {
                    n++;
                }
            }
        }
        return n;
    }

    static int differing(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (a[y * W + x] != b[y * W + x]) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void labelsTargetCardAndCooldown() throws Exception {
        Fight.enter(HTTP, TCP, PING);
        int[] before = Screen.grab();
        // below the minimap and above the bar
        assertTrue("enemy labels", count(before, 0xFF0000, 0, 80, W, H - 40) > 20);
        assertTrue("the NPC's label", count(before, 0x00FF00, 0, 80, W, H - 40) > 10);
        assertTrue("the player's label", count(before, 0xFFFF00, 0, 80, W, H - 40) > 10);
        TargetSelector.instance.setTarget(Fight.WOLF2, false);
        Thread.sleep(300);
        int[] card = Screen.grab();
        assertTrue("the target's card", differing(before, card, 92, 0, 170, 40) > 100);
        Phone.press('1');
        Fight.waitForLog("Hero uses Удар");
        int[] cooling = Screen.grab();
        int left = (W >> 1) - 72 + 16;
        assertTrue("the cooldown over key 1", differing(card, cooling, left, H - 33, left + 16, H - 2) > 10);
    }
}
