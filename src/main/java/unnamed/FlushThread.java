/*
 * A thread started by the constructor that pushes a SocketClient's pending output and flushes its
 * stream about every 10 ms.
 */
package unnamed;

final class FlushThread implements Runnable
{
  private volatile Thread t;
  private final SocketClient parent;
  
  public FlushThread(SocketClient parent)
  {
    this.parent = parent;
    t = new Thread(this);
    t.start();
  }
  
  /**
   * Clearing the volatile t ends the run loop at its next check, because the running thread no
   * longer equals t.
   */
  public final void stop()
  {
    t = null;
  }
  
  public final void run() 
  {
    Thread me = Thread.currentThread();
    
    // flush out any outstanding output every so often.
    while(me == t)
    {
      try
      {
        SocketClient.flushOutgoing(parent);
        parent.output.flush();
        synchronized(this) 
        {
          wait(10);
        }
      }
      catch(Exception e)
      {
        // An exception resets the client, but the loop keeps running until stop is called.
        parent.reset();
      }
    }
  }
}
