package main;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.FormElement;
import unnamed.Widget;

/**
 * For the account tests: the stand-in server in this JVM on ports of its own, the phone pointed at
 * it through the JAD, and the few steps a user takes on forms (digits typed into a field).
 */
final class Accounts {
    private Accounts() {
    }

    /** Starts server.StandInServer on the three ports with the given user:password accounts. */
    static void startServer(int http, int tcp, int ping, String[] users) throws Exception {
        final String[] args = new String[3 + users.length];
        args[0] = "" + http;
        args[1] = "" + tcp;
        args[2] = "" + ping;
        System.arraycopy(users, 0, args, 3, users.length);
        Thread t = new Thread() {
            public void run() {
                try {
                    server.StandInServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                new Socket("127.0.0.1", tcp).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** The phone on the main menu, its passport, gateway and probe at this machine's ports. */
    static GameCanvas startToMenu(int http, int ping) throws Exception {
        return Phone.startToMenu("passport: 127.0.0.1:" + http + "\ngateway: 127.0.0.1:" + http
                + "\nping: 127.0.0.1:" + ping + "\n");
    }

    /** A port that no one listens on now (test runs side by side do not meet). */
    static int freePort() {
        try {
            ServerSocket s = new ServerSocket(0);
            s.close();
            return s.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the named form is on top. */
    static FormElement waitForForm(final String name) throws InterruptedException {
        Phone.waitFor("form " + name, new Phone.Condition() {
            public boolean holds() {
                return name.equals(Phone.topForm());
            }
        }, 10000);
        final FormElement form = GameCanvas.instance.getTopLayer();
        // a form takes keys from its first layout on, and its focus comes with it
        Phone.waitFor("the focus on " + name, new Phone.Condition() {
            public boolean holds() {
                return form.getFocused() != null || FormElement.collectLeaves(form, null).isEmpty();
            }
        }, 5000);
        Thread.sleep(400);
        return form;
    }

    /** Moves the focus down until the named widget of the top form has it. */
    static void focus(String name) throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Widget w = GameCanvas.instance.getTopLayer().getFocused();
            if (w != null && name.equals(w.getName())) {
                return;
            }
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no focus on " + name);
    }

    /** Focuses a field and types digits into it after deleting what it showed. */
    static void type(String field, String digits) throws InterruptedException {
        focus(field);
        Widget w = GameCanvas.instance.getTopLayer().getFocused();
        for (int i = w.getText() == null ? 0 : w.getText().length(); i > 0; i--) {
            Phone.press(Phone.LEFT);
        }
        for (int i = 0; i < digits.length(); i++) {
            Phone.press(digits.charAt(i));
        }
    }

    /** The text of the message form on top. */
    static String message() throws InterruptedException {
        waitForForm("msg");
        return Forms.texts();
    }
}
