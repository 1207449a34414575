/*
 * A singleton map from one-letter keys to shared singleton objects, filled in put order on the
 * first getInstance call. The DataLoader receives this registry while the constructor is still
 * running, when the first four entries already exist.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceRegistry
{
  Hashtable entries;

  private static ServiceRegistry instance;

  private ServiceRegistry()
  {
    entries = new Hashtable();

    entries.put("M", main.GameCanvas.instance);
    entries.put("E", AnimationManager.getInstance());
    entries.put("N", TargetSelector.instance);
    entries.put("R", PlayerUnit.getInstance());
    entries.put("I", DataLoader.getInstance(this));
  }

  public static ServiceRegistry getInstance()
  {
    if (instance == null)
      instance = new ServiceRegistry();
    return instance;
  }
}
