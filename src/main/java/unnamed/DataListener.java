/*
 * Receives parsed data as tables, strings or bare bytes, each tagged with a type byte, plus init
 * and finish calls.
 */
package unnamed;

import java.util.Hashtable;

public interface DataListener {

  public void onInit();
  public void onTable(byte type, Hashtable table);
  public void onString(byte type, Object value);
  public void onByte(byte type);
  public void onFinish();
}
