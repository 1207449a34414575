package unnamed;

class Event {
    int seq;
    boolean reliable;
    byte[] payload;
    int type;

    /**
     * Fields keep Java defaults: 0, false, null, 0.
     */
    public Event(ReliableDatagram reliableDatagram) {
    }

    public Event(ReliableDatagram reliableDatagram, int index, boolean flag, byte[] data, int count) {
        this.seq = index;
        this.reliable = flag;
        this.payload = data;
        this.type = count;
    }
}
