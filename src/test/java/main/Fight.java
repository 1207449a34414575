package main;


import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;

import unnamed.Arena;
import unnamed.GameUnit;
import unnamed.TargetSelector;

/**
 * For the unit and fight tests (issue 12): the stand-in server in this JVM (accounts hero, petr,
 * sid) and what it logs, Hero in the world, the units the client shows, and what a user does to
 * them: a tap on a unit's body, a key whose message the game shows.
 */
final class Fight {
    static final long WOLF = 800001, WOLF2 = 800002, BOAR = 800003, BEAR = 800004;

    private Fight() {
    }

    /** The server and the phone, Hero in the world with the server's monsters around. */
    static GameCanvas enter(int http, int tcp, int ping) throws Exception {
        GameCanvas canvas = SecondClient.heroInWorld(http, tcp, ping);
        waitForUnit(BEAR);
        return canvas;
    }

    static String waitForLog(String text) throws InterruptedException {
        return InWorld.waitForLog(text);
    }

    static int count(String text) {
        return InWorld.logCount(text);
    }

    /** The position of the first server log line holding a, or -1; to tell the order of two lines. */
    static int index(String a) {
        return InWorld.logIndex(a);
    }

    static GameUnit unit(long id) {
        return (GameUnit) TargetSelector.instance.getById(id);
    }

    static GameUnit waitForUnit(final long id) throws InterruptedException {
        Phone.waitFor("unit " + id, new Phone.Condition() {
            public boolean holds() {
                return unit(id) != null;
            }
        }, 10000);
        return unit(id);
    }

    /** Taps the unit's body where it shows on the screen (what the 3D pick finds there). */
    static void tap(long id) throws InterruptedException {
        GameCanvas gc = GameCanvas.instance;
        for (int y = 40; y < gc.getHeight() - 40; y += 4) {
            for (int x = 0; x < gc.getWidth(); x += 4) {
                if (shows(id, x, y)) {
                    Phone.tap(x, y);
                    return;
                }
            }
        }
        throw new AssertionError("unit " + id + " is not on the screen");
    }

    /** Whether the 3D pick at the screen point finds the unit there. */
    static boolean shows(long id, int x, int y) {
        GameCanvas gc = GameCanvas.instance;
        RayIntersection ray = new RayIntersection();
        Arena.getInstance().pick(-1, (float) x / gc.getWidth(), (float) y / gc.getHeight(), gc.camera, ray);
        Node node = ray.getIntersected();
        return node != null && new Long(id).equals(node.getUserObject());
    }

    /** Holds a key down until the game shows the message (type 5 messages go within a second). */
    static void pressForMessage(int keyCode, final String message) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        try {
            Phone.waitFor("the message " + message, new Phone.Condition() {
                public boolean holds() {
                    try {
                        for (int i = 0; i < GameCanvas.messageQueue.size(); i++) {
                            if (message.equals(GameCanvas.messageQueue.get(i))) {
                                return true;
                            }
                        }
                    } catch (RuntimeException e) {
                        // the game took a message off meanwhile
                    }
                    return false;
                }
            }, 2000);
        } finally {
            GameCanvas.instance.keyReleased(keyCode);
            Thread.sleep(150);
        }
    }
}
