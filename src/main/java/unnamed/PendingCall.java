/*
 * An entry holding metadata fields and three parallel arrays of keys, listeners and values.
 * allocate must run before the arrays are filled. dispatch sends each key and value to its
 * listener with this object as the source, skipping null listeners, and does nothing before
 * allocate.
 */
package unnamed;

public final class PendingCall implements EventHandler
{
  public short flags;
  public short priority;
  public String name;
  public String hint;
  public String label;
  public int count;
  public boolean locked;
  public boolean visible;
  public int[] keys;
  public EventHandler[] listeners;
  public Object[] values;
  public ItemInfo owner;

  public PendingCall()
  {
    super();
  }

  public final void allocate(int count)
  {
    keys = new int[count];
    listeners = new EventHandler[count];
    values = new Object[count];
  }

  public final void dispatch()
  {
    if (keys == null)
      return;

    for (int i = 0; i < keys.length; i++)
    {
      if (listeners[i] == null)
        continue;
      
      listeners[i].handleEvent(keys[i], this, values[i]);
    }
  }

  public final void handleEvent(int evtCode, EventHandler eh, Object arg)
  {
  }
}
