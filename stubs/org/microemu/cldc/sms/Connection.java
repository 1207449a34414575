// Stand-in for the phone's SMS service (sms:// connections of JSR-120), plugged into MicroEmulator's
// Connector, which looks up org.microemu.cldc.<protocol>.Connection. Sending an SMS is billing: this
// service refuses every message.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("SMS refused: no paid SMS service");
    }

    public void close() {
    }
}
