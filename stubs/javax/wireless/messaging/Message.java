// Stand-in for JSR-120 (Wireless Messaging API), which neither MicroEmulator nor a registry serves.
// The SMS service (stubs/org/microemu/cldc/sms) refuses every send.
package javax.wireless.messaging;

public interface Message {
}
