// Stand-in for JSR-120 (Wireless Messaging API): only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
