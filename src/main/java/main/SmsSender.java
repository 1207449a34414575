package main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the charge SMS on its own thread. attemptCount is the number of messages the SMS service
 * took; isDone turns true when the thread ends, and reset clears it for the next charge.
 */
public final class SmsSender implements Runnable {
    public static int points;
    public static int attemptCount;
    private static boolean done;
    private static String number;
    private static String text;

    private SmsSender() {
    }

    public static void send(int pointCount, String to, String body) {
        points = pointCount;
        number = to;
        text = body;
        attemptCount = 0;
        done = false;
        new Thread(new SmsSender()).start();
    }

    public static boolean isDone() {
        return done;
    }

    public static void reset() {
        done = false;
    }

    public void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            attemptCount++;
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
            done = true;
        }
    }
}
