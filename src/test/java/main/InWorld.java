package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import unnamed.FrameTimer;
import unnamed.TargetSelector;

/**
 * For the world tests (issue 11): the stand-in server in this JVM, what it logs, and a phone that logs in and enters the world the way the server and role forms do it
 * (their commands handed to GameCanvas.onEvent).
 */
final class InWorld {
    private static final List<String> log = new ArrayList<String>();
    private static boolean capturing;
    /** The ports of the server that start() started. */
    static int http, tcp, ping;

    private InWorld() {
    }

    /** Keeps the stand-in server's log lines (it prints them to System.out) from now on. */
    static synchronized void captureLog() throws IOException {
        if (capturing) {
            return;
        }
        capturing = true;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            public void write(int b) throws IOException {
                out.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String s = line.toString("UTF-8");
                synchronized (log) {
                    if (s.indexOf("[stand-in]") >= 0) {
                        log.add(s);
                    }
                }
                line.reset();
            }
        }, true, "UTF-8"));
    }

    /** start(int, int, int) on free ports, so that test runs side by side do not meet. */
    static GameCanvas start() throws Exception {
        return start(Accounts.freePort(), Accounts.freePort(), Accounts.freePort());
    }

    /**
     * Starts the server (accounts hero, petr and sid, password pw) and the phone, which logs in as
     * hero and creates the role Hero, which the client then enters.
     */
    static GameCanvas start(int http, int tcp, int ping) throws Exception {
        InWorld.http = http;
        InWorld.tcp = tcp;
        InWorld.ping = ping;
        captureLog();
        Accounts.startServer(http, tcp, ping, new String[] {"hero:pw", "petr:pw", "sid:pw"});
        final GameCanvas canvas = Accounts.startToMenu(http, ping);
        GameCanvas.userName = "hero";
        GameCanvas.password = "pw";
        canvas.onEvent(null, "n:0100:socket:127.0.0.1:" + tcp + ":1");
        Accounts.waitForForm("cr");
        canvas.onEvent(null, "g:crnew:name=Hero:job=1:sex=0");
        return canvas;
    }

    /**
     * Waits for the game screen and for the server's answer to 514 (sent a second after the client
     * is in), which closes the forms, so that what a test opens stays open.
     */
    static void waitForWorld() throws InterruptedException {
        Phone.waitFor("the world", new Phone.Condition() {
            public boolean holds() {
                int loaded = logCount(" has loaded the scene");
                // a new role's story crawl, which takes the input until it is skipped, may come first
                return GameCanvas.screenState == 4 && (GameCanvas.instance.canAcceptInput() || GameCanvas.subState == 2)
                        && loaded > 0 && logCount(" is in the world") == loaded;
            }
        }, 15000);
        skipStory();
        frames(3);
    }

    /** A new role's first entry shows the story crawl; key 0 skips it, as its last line says. */
    static void skipStory() throws InterruptedException {
        Phone.waitFor("the answer to 514", new Phone.Condition() {
            public boolean holds() {
                return !GameCanvas.crnewPending;
            }
        }, 10000);
        if (GameCanvas.subState == 2) {
            Phone.press(Canvas.KEY_NUM0);
            Phone.waitFor("the story skipped", new Phone.Condition() {
                public boolean holds() {
                    return GameCanvas.subState == 0;
                }
            }, 5000);
        }
    }

    /**
     * One key press held over two whole frames of the world, counted by its own frame timer, so
     * that a slow frame does not miss it.
     */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    static void frames(int n) throws InterruptedException {
        final int end = FrameTimer.getTotalFrames() + n;
        Phone.waitFor(n + " frames", new Phone.Condition() {
            public boolean holds() {
                return FrameTimer.getTotalFrames() >= end;
            }
        }, 5000);
    }

    /** Waits for a server log line holding the text. */
    static String waitForLog(final String text) throws InterruptedException {
        final String[] found = new String[1];
        Phone.waitFor("the server to log " + text, new Phone.Condition() {
            public boolean holds() {
                return (found[0] = lastLog(text)) != null;
            }
        }, 10000);
        return found[0];
    }

    static String lastLog(String text) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).indexOf(text) >= 0) {
                    return log.get(i);
                }
            }
        }
        return null;
    }

    static int logCount(String text) {
        int n = 0;
        synchronized (log) {
            for (int i = 0; i < log.size(); i++) {
                if (log.get(i).indexOf(text) >= 0) {
                    n++;
                }
            }
        }
        return n;
    }

    static int logIndex(String text) {
        synchronized (log) {
            for (int i = 0; i < log.size(); i++) {
                if (log.get(i).indexOf(text) >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The player's position as the server keeps it, from its last 776 log line ("x,y"). */
    static String serverPosition() {
        String line = lastLog(" at ");
        return line == null ? null : line.substring(line.lastIndexOf(' ') + 1);
    }

    /** The player's position on the client in the protocol's iso units ("x,y", rounded). */
    static String clientPosition() {
        float[] t = TargetSelector.current.getTranslation();
        int x = Math.round(2 * t[0] + 2 * t[2] + CoreMessageHandler.pixelSize);
        int y = Math.round(t[2] - t[0]);
        return x + "," + y;
    }

    /** Waits until the player stands still over two frames and the server has the position the client has. */
    static void waitForServerToFollow() throws InterruptedException {
        Phone.waitFor("the server to have the client's position", new Phone.Condition() {
            private String last;
            private int since;

            public boolean holds() {
                String now = clientPosition();
                if (!now.equals(last)) {
                    last = now;
                    since = FrameTimer.getTotalFrames();
                    return false;
                }
                return FrameTimer.getTotalFrames() >= since + 2 && near(now, serverPosition());
            }
        }, 10000);
    }

    /** Two "x,y" positions within a unit of each other (the client reports whole units). */
    static boolean near(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        int ca = a.indexOf(','), cb = b.indexOf(',');
        return Math.abs(Integer.parseInt(a.substring(0, ca)) - Integer.parseInt(b.substring(0, cb))) <= 2
                && Math.abs(Integer.parseInt(a.substring(ca + 1)) - Integer.parseInt(b.substring(cb + 1))) <= 2;
    }
}
