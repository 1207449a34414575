/*
 * Runs a background loop that keeps receiving datagrams for one ReliableDatagram, starting as soon
 * as it is constructed. An exception is printed, the owner is reset, and the loop goes on.
 */
package unnamed;

final class ReceiverThread
implements Runnable {
    private volatile Thread thread;
    private final ReliableDatagram owner;

    private ReceiverThread(ReliableDatagram owner, byte unused) {
        this.owner = owner;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        Thread me = Thread.currentThread();
        // clearThread stops the loop at the next check; the volatile field makes the null visible
        // to this thread.
        while (me == this.thread) {
            try {
                ReliableDatagram.receiveDatagram(this.owner);
                Thread.yield();
            }
            catch (Exception e) {
                e.printStackTrace();
                this.owner.reset();
            }
        }
    }

    ReceiverThread(ReliableDatagram datagram) {
        this(datagram, (byte)0);
    }

    static void clearThread(ReceiverThread receiver) {
        receiver.thread = null;
    }
}
