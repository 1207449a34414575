/*
 * Holds one datagram message: a sequence number, a reliable flag, the payload bytes and a type;
 * the ReliableDatagram argument is not stored.
 */
package unnamed;

class Event {
    int seq;
    boolean reliable;
    byte[] payload;
    int type;

    public Event(ReliableDatagram reliableDatagram) {
    }

    public Event(ReliableDatagram reliableDatagram, int seq, boolean reliable, byte[] payload, int type) {
        this.seq = seq;
        this.reliable = reliable;
        this.payload = payload;
        this.type = type;
    }
}
