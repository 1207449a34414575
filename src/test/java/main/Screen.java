package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * For the tests that look at the screen (issue 14): one frame of the running game painted on the
 * phone's event thread, as the display paints it, into an image whose pixels the test reads.
 */
final class Screen {
    private Screen() {
    }

    /** The RGB pixels (0xRRGGBB) of one frame, 240x320, row by row. */
    static int[] grab() throws InterruptedException {
        final int w = GameCanvas.instance.getWidth(), h = GameCanvas.instance.getHeight();
        final int[] pixels = new int[w * h];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameCanvas.instance.midlet).callSerially(new Runnable() {
            public void run() {
                Image image = Image.createImage(w, h);
                GameCanvas.instance.paint(image.getGraphics());
                image.getRGB(pixels, 0, w, 0, 0, w, h);
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        Phone.waitFor("a frame painted", new Phone.Condition() {
            public boolean holds() {
                synchronized (done) {
                    return done[0];
                }
            }
        }, 5000);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /**
     * One key press delivered on the event thread between two frames, as the phone delivers keys
     * (a press from the test thread can fall between a frame's reading and clearing of the keys).
     */
    static void press(final int keyCode) throws InterruptedException {
        Display display = Display.getDisplay(GameCanvas.instance.midlet);
        display.callSerially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyPressed(keyCode);
            }
        });
        Thread.sleep(150);
        display.callSerially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyReleased(keyCode);
            }
        });
        Thread.sleep(150);
    }

    /** How many pixels of the frame have the colour (0xRRGGBB). */
    static int count(int[] pixels, int color) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == color) {
                n++;
            }
        }
        return n;
    }
}
