/*
 * Starts a thread on construction that keeps calling SocketClient.readIncoming, yielding between
 * calls, until stop clears the thread field. An exception is printed, resets the owner, and the
 * loop goes on.
 */
package unnamed;

final class YieldingWorker implements Runnable {
    /**
     * volatile, so the loop sees the null written by stop.
     */
    private volatile Thread thread;
    private final SocketClient  owner;

    public YieldingWorker(SocketClient owner) {
        this.owner = owner;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        while (current == this.thread) {
            try {
                SocketClient.readIncoming(this.owner);
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
                this.owner.reset();
            }
        }
    }
}
