/*
 * Holds received events ordered by seq and decides which one the owning ReliableDatagram may
 * deliver next. insertSorted keeps the order. poll compares the head with the owner's remote
 * sequence and then delivers it, waits, or drops stale heads, sending a periodic ACK along the
 * way.
 */
package unnamed;

import java.util.Vector;

final class EventQueue extends Vector {

    private int lastTime;
    private int delta;
    private final ReliableDatagram owner;

    public EventQueue(ReliableDatagram owner, String name) {
        this.owner = owner;
        this.lastTime = (int) System.currentTimeMillis();
    }

    /**
     * A reliable event is delivered only at seq == remoteSeq, which then advances by 2; an
     * unreliable one only at remoteSeq - 1. Older heads are dropped and the next one is checked.
     * E.g. with remoteSeq 10: reliable 10 is returned and remoteSeq becomes 12, unreliable 9 is
     * returned, 8 is dropped, and 11 makes it wait.
     */
    private Event pollDue(int currentTime) {
        while (true) {
            // Each gap of more than 2000 ms since lastTime sends an ACK (getAckType()) and restarts
            // the gap.
            this.delta = currentTime - this.lastTime;
            if (this.delta > 2000) {
                ReliableDatagram.sendControlTo(this.owner, ReliableDatagram.getAckType());
                this.lastTime = currentTime;
            }

            Event result;
            if (size() == 0) {
                return null;
            }
            if ((result = (Event)this.elementAt(0)) == null) {
                return null;
            }

            // A head ahead of the remote sequence means a gap, so the round-trip timer is updated
            // and nothing is delivered.
            if (result.seq > ReliableDatagram.getRemoteSeq(this.owner)) {
                ReliableDatagram.updateRoundTrip(this.owner, currentTime);
                return null;
            }

            if (result.reliable) {
                if (result.seq == ReliableDatagram.getRemoteSeq(this.owner)) {
                    ReliableDatagram.resetRoundTrip(this.owner);
                    ReliableDatagram.advanceRemoteSeq(this.owner, 2);
                    this.removeElementAt(0);
                    return result;
                }

                if (result.seq < ReliableDatagram.getRemoteSeq(this.owner)) {
                    this.removeElementAt(0);
                    continue;
                }

                return null;
            }

            if (result.seq == ReliableDatagram.getRemoteSeq(this.owner) - 1) {
                this.removeElementAt(0);
                return result;
            }

            if (result.seq < ReliableDatagram.getRemoteSeq(this.owner) - 1) {
                this.removeElementAt(0);
                continue;
            }

            return null;
        }
    }

    static void insertSorted(EventQueue queue, Event event) {
        int size = queue.size(), index = 0;

        // Scans from the tail for the last seq not above the new one, so equal seqs keep arrival
        // order; e.g. adding 4 to [2,4,6] inserts at index 2, and adding 1 inserts at index 0.
        for (int i = size - 1; i >= 0; i--) {
            if (((Event)queue.elementAt(i)).seq <= event.seq) {
                index = i + 1;
                break;
            }
        }

        queue.insertElementAt(event, index);
    }

    static void removeUpTo(EventQueue queue, int maxTime) {
        for (int i = 0; i < queue.size(); i++) {
            if (((Event)queue.elementAt(i)).seq <= maxTime) {
                queue.removeElementAt(i);
                // Steps back so the element shifted into this index is checked too.
                i--;
            }
        }
    }

    /**
     * Returns the first event with that seq, without removing it, or null.
     */
    static Event findAt(EventQueue queue, int time) {
        for (int i = 0; i < queue.size(); i++) {
            Event e;
            if ((e = (Event)queue.elementAt(i)).seq == time) {
                return e;
            }
        }

        return null;
    }

    static Event poll(EventQueue queue, int currentTime) {
        return queue.pollDue(currentTime);
    }
}
