package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.app.Headless;

/**
 * Starts main.GameMidlet in MicroEmulator's headless mode on a 240x320 screen, as its JAD does,
 * and drives the real GameCanvas the way a user does: keys and taps.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet with the JAD of the project root, plus extra properties, and waits for the canvas. */
    static GameCanvas start(String extraProperties) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(readFile(new File("game.jad")));
        out.write(extraProperties.getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "-d", "org/microemu/device/default/d240.xml",
                "--propertiesjad", jad.getPath(), "main.GameMidlet"});
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance.isShown();
            }
        }, 20000);
        return GameCanvas.instance;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** One key press, held long enough for the game loop to see it. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws InterruptedException {
        GameCanvas.instance.pointerPressed(x, y);
        Thread.sleep(100);
        GameCanvas.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    private static byte[] readFile(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
        in.readFully(data);
        in.close();
        return data;
    }
}
