// Stand-in for JSR-120 (Wireless Messaging API): only the members the game calls. Billing: the SMS
// service (stubs/org/microemu/cldc/sms) refuses every send, and nothing is sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
