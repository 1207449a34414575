/*
 * Starts a thread on construction that calls ReliableDatagram.flushOutgoing about every 100 ms
 * until stop clears the thread field. An exception is printed, resets the owner, and the loop
 * continues.
 */
package unnamed;

final class PollingWorker implements Runnable {
    /**
     * volatile, so the loop sees the null written by stop.
     */
    private volatile Thread thread;
    private final ReliableDatagram owner;

    private PollingWorker(ReliableDatagram owner, byte flag) {
        this.owner = owner;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        Thread current = Thread.currentThread();

        while (current == this.thread) {
            try {
                ReliableDatagram.flushOutgoing(this.owner);
                synchronized (this) {
                    // notify on this worker can end the wait before 100 ms.
                    this.wait(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.owner.reset();
            }
        }

    }

    PollingWorker(ReliableDatagram owner) {
        this(owner, (byte)0);
    }

    static void stop(PollingWorker worker) {
        worker.thread = null;
    }
}
