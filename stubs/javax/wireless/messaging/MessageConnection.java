// Stand-in for JSR-120 (Wireless Messaging API): only the members the game calls. Billing: no SMS
// service is offered here, Connector.open("sms://...") throws an IOException and nothing is sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
