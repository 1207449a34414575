package unnamed;

class Event {
    int index;
    boolean flag;
    byte[] data;
    int count;

    /**
     * Fields keep Java defaults: 0, false, null, 0.
     */
    public Event(ReliableDatagram reliableDatagram) {
    }

    public Event(ReliableDatagram reliableDatagram, int index, boolean flag, byte[] data, int count) {
        this.index = index;
        this.flag = flag;
        this.data = data;
        this.count = count;
    }
}
