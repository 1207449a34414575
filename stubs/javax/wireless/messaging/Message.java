// Stand-in for JSR-120 (Wireless Messaging API), which neither MicroEmulator nor a registry serves.
// There is no SMS service here: Connector.open("sms://...") finds no protocol and throws an
// IOException, so every send is refused.
package javax.wireless.messaging;

public interface Message {
}
