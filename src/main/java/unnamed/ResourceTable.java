/*
 * A singleton that reads "/ac.xmld" once through AttributeReader and receives its content through
 * DataListener callbacks. A select table sets the current select id, and the next select string, a
 * comma list, is stored as shorts under that id. A record table becomes a 10-short array stored by
 * its key. Separately, offsets and data hold packed byte records that sendRecord slices out and
 * sends to a node.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceTable implements DataListener, EventHandler
{
  // table codes
  private static final byte RES_ELEMENT = -128;
  private static final byte RES_SELECT = -127;
  private static final byte RES_RECORD = -126;

  // attribute keys
  private static final byte RES_ATTR_ID = -128;
  private static final byte RES_ATTR_RANK = -127;
  private static final byte RES_ATTR_LEVEL = -126;
  private static final byte RES_ATTR_ACTION = -125;
  private static final byte RES_ATTR_FLAG = -124;
  private static final byte RES_ATTR_POINTS = -123;
  private static final byte RES_ATTR_KEY = -122;

  // end offset of each record within data
  public int[] offsets;
  public byte[] data;

  private static ResourceTable instance;

  private short[] record;
  private Byte lastSelectId;
  private Hashtable listsBySelectId = new Hashtable();
  private Hashtable recordsByKey = new Hashtable();

  private ResourceTable()
  {
    InputStream is = 
      getClass().getResourceAsStream("/ac.xmld");
    
    DataInputStream dis = new DataInputStream(is);
    AttributeReader ar = new AttributeReader();
    
    try
    {
      ar.readAttributes(dis, this);
      dis.close();
    }
    catch(IOException e)
    {
      // On a read error the stack trace is printed, and the maps keep whatever was parsed before
      // the error.
      e.printStackTrace();
    }
  }
  
  /**
   * Returns null for an unknown id.
   */
  public final short[] findRecord(short recordId)
  {
    return (short[])recordsByKey.get(new Short(recordId));
  }
  
  public final short[] findSelectList(byte key)
  {
    return (short[])listsBySelectId.get(new Byte(key));
  }
  
  public static ResourceTable getInstance()
  {
    if(instance == null)
      instance = new ResourceTable();
    return instance;
  }
  
  /**
   * An index outside offsets sends nothing; otherwise the record is sliced in the same way as
   * AnimationManager.extractBytes and sent to the node as event 12291.
   */
  public final void sendRecord(SceneNode node, int recordIndex)
  {
    byte[] record = null;
    if(recordIndex < offsets.length && recordIndex >= 0)
    {
      int srcPos, dataLen;
      if(recordIndex == 0)
      {
        srcPos = 0;
        dataLen = offsets[0];
      }
      else
      {
        srcPos = offsets[recordIndex - 1];
        dataLen = offsets[recordIndex] - srcPos;
      }
      
      record = new byte[dataLen];
      
      System.arraycopy(data, srcPos, record, 0, record.length);
    }
    
    if(record != null)
      node.handleEvent(12291, this, record);
  }
  
  /**
   * The string is read as fixed three-digit decimal fields, so "007120" gives {7, 120}; a null
   * string or a length that is not a multiple of 3 gives null.
   */
  public static short[] parseShorts(String s)
  {
    short[] ret = null;
    
    if(s == null || s.length() % 3 != 0)
      return ret;
    
    ret = new short[s.length() / 3];
    
    for(int i = 0, len = ret.length; i < len; i++)
      ret[i] = Short.parseShort(s.substring(i * 3, i * 3 + 3), 10);
    
    return ret;
  }
  
  public final void handleEvent(int evtCode, EventHandler eh, Object arg)
  {
  }
  
  public final void onInit()
  {
  }
  
  public final void onTable(byte type, Hashtable d)
  {
    switch(type)
    {
      case RES_ELEMENT:
        break;

      case RES_SELECT:
        
        Byte b;
        // A select table without an id keeps the previous lastSelectId.
        if((b = ((Byte) d.get(new Byte(RES_ATTR_ID)))) != null)
          lastSelectId = b;
        
        break;

      case RES_RECORD:
        
        // Record layout: [0] and [1] are the high and low 16 bits of the id, [2] rank, [3] level,
        // [4..7] action, [8] flag, and [9] points; unset slots stay 0 except the -1 and 100
        // defaults. For example, id 0x00030005 gives [0]=3 and [1]=5.
        record = new short[10];

        record[0] = -1;
        record[1] = -1;

        record[4] = -1;

        // default value when the attribute is absent
        record[9] = 100;

        Integer i;
        if((i = ((Integer) d.get(new Byte(RES_ATTR_ID)))) != null)
        {
          record[0] = (short) (i.intValue() >> 16);
          record[1] = (short) i.intValue();
        }
          
        if((b = ((Byte) d.get(new Byte(RES_ATTR_RANK)))) != null)
          record[2] = b.byteValue();

        if((b = ((Byte) d.get(new Byte(RES_ATTR_LEVEL)))) != null)
          record[3] = b.byteValue();
        
        String s;
        if((s = ((String) d.get(new Byte(RES_ATTR_ACTION)))) != null)
        {
          // The action string needs at least four three-digit fields, which is 12 digits.
          short[] a = parseShorts(s);
          record[4] = a[0];
          record[5] = a[1];
          record[6] = a[2];
          record[7] = a[3];
        }
          
        if((b = ((Byte) d.get(new Byte(RES_ATTR_FLAG)))) != null)
          record[8] = b.byteValue();
          
        Short sh;
        if((sh = ((Short) d.get(new Byte(RES_ATTR_POINTS)))) != null)
          record[9] = sh.shortValue();
        
        Short key;
        // A record without a key is parsed but never stored.
        if((key = ((Short) d.get(new Byte(RES_ATTR_KEY)))) != null)
          recordsByKey.put(key, record);
        
        break;
    }
  }
  
  public final void onString(byte type, Object data)
  {
    switch(type)
    {
      case RES_ELEMENT:
        break;

      case RES_SELECT:

        String s;
        if( (s = (String) data) != null)
        {
          // Only text that is followed by a comma is collected, so "1,2,3," gives {1, 2, 3} while
          // "1,2,3" gives {1, 2}.
          int offset = 0, last = 0;
          ObjectList ol = new ObjectList();
          while(offset != -1)
          {
            offset = s.indexOf(',', offset + 1);
            if (offset != -1)
            {
              ol.add(s.substring(last, offset));
              last = offset + 1;
            }
          }
          
          short[] shorts = new short[ol.size()];
          for(int i = 0; i < shorts.length; i++)
            shorts[i] = Short.parseShort(((String) ol.get(i)));
          
          // The list is stored under the id of the most recent select table.
          listsBySelectId.put(lastSelectId, shorts);
        }
        
        break;

      case RES_RECORD:
        break;
    }
  }
  
  public final void onByte(byte type)
  {
  }
  
  public final void onFinish()
  {
  }
}
