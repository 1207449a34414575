/*
 * Single callback for typed events, carrying the sender and an untyped payload.
 */
package unnamed;

public interface EventHandler {

    void handleEvent(int type, EventHandler source, Object data);
}
