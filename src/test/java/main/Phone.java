package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.app.Headless;

import unnamed.FormElement;

/**
 * Starts main.GameMidlet in MicroEmulator's headless mode on a 240x320 screen, as its JAD does,
 * and drives the real GameCanvas the way a user does: keys and taps.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** The record stores of this JVM's phone, kept in files so that a second start (a restart) sees them. */
    private static File home;

    /** The canvas of the previous start in this JVM (GameCanvas itself can be touched only once the phone runs). */
    private static GameCanvas last;

    /**
     * Starts the MIDlet with the JAD of the project root, plus extra properties, and waits for the canvas.
     * Called again in the same JVM it starts the MIDlet anew (a restart) with the same record stores.
     */
    static GameCanvas start(String extraProperties) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        final GameCanvas previous = last;
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(readFile(new File("game.jad")));
        out.write(extraProperties.getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "-d", "org/microemu/device/default/d240.xml",
                "--rms", "file", "--propertiesjad", jad.getPath(), "main.GameMidlet"});
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance != previous && GameCanvas.instance.isShown();
            }
        }, 20000);
        return last = GameCanvas.instance;
    }

    /** Starts the MIDlet (with extra JAD properties) and waits for the title screen's sound question. */
    static GameCanvas startToSoundQuestion(String extraProperties) throws Exception {
        final GameCanvas canvas = start(extraProperties);
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return canvas.menuScreen.stage == 1;
            }
        }, 30000);
        return canvas;
    }

    /** Starts the MIDlet, answers the sound question with the right soft key (off) and waits for the main menu. */
    static GameCanvas startToMenu(String extraProperties) throws Exception {
        GameCanvas canvas = startToSoundQuestion(extraProperties);
        press(SOFT_RIGHT);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 2;
            }
        }, 30000);
        return canvas;
    }

    /** Waits until the game has painted one whole frame more (a form opened from the test thread takes keys once it has been laid out). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final long frame = unnamed.BaseCanvas.frameTime;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return unnamed.BaseCanvas.frameTime != frame;
                }
            }, 5000);
        }
    }

    /** The name of the form on top, or null when no form is shown. */
    static String topForm() {
        FormElement top = GameCanvas.instance.getTopLayer();
        return top == null ? null : top.getName();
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

    /** One key press, held 150 ms and over a frame begun after it (see hold), so that a slow frame does not lose it. */
    static void press(int keyCode) throws InterruptedException {
        long pressed = System.currentTimeMillis();
        GameCanvas.instance.keyPressed(keyCode);
        hold(pressed, 150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** One tap, held 100 ms and, like a key press, over a frame (a cell of the on-screen keypad is a key). */
    static void tap(int x, int y) throws InterruptedException {
        long pressed = System.currentTimeMillis();
        GameCanvas.instance.pointerPressed(x, y);
        hold(pressed, 100);
        GameCanvas.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /**
     * Waits until millis have passed since pressed and a frame begun after pressed has ended. When
     * frames are slow it waits only until that frame is 50 ms on and 350 ms have passed since the
     * frame the press came in, so that the key is let go before the game's 400 ms key repeat. 5 s
     * at most.
     */
    private static void hold(long pressed, long millis) throws InterruptedException {
        long before = unnamed.BaseCanvas.frameTime, first = 0;
        boolean ended = false;
        while (System.currentTimeMillis() < pressed + 5000) {
            long frame = unnamed.BaseCanvas.frameTime, now = System.currentTimeMillis();
            if (first == 0 && frame > pressed) {
                first = frame;
            }
            ended |= first != 0 && frame != first;
            if (now >= pressed + millis && first != 0 && (ended || now >= before + 350 && now >= first + 50)) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static byte[] readFile(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
        in.readFully(data);
        in.close();
        return data;
    }
}
