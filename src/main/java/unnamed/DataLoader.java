/*
 * Singleton that parses the binary resource /b.xmld through AttributeReader, which calls onInit,
 * onTable, onString and onByte as it reads. Record tables build PendingCall entries stored by name
 * in entries. String tags fill rows, where each layer lists up to 20 entry names. showLayer copies
 * the entries named by one layer's row into slots, column by column. Parse state (current,
 * currentKey, rowIndex) carries over between callbacks, so order in the resource matters: the row
 * count must come before any cell, and a record's key index before its listener, key and value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import main.GameCanvas;

public final class DataLoader implements DataListener, EventHandler {

    /**
     * Active entry per column of the shown layer; its 20 places match the row width.
     */
    public PendingCall[] slots = new PendingCall[20];
    /**
     * rows[layer][column] holds an entry name as decimal text, e.g. "7", matching the names
     * records receive.
     */
    public String[][] rows;
    private static DataLoader instance;
    private ServiceRegistry resources;
    public static int currentLayer;
    private Hashtable entries = new Hashtable();
    private PendingCall current;
    private int currentKey;
    /**
     * Starts at -1 so the first row marker moves it to 0 before that row's cells arrive.
     */
    private int rowIndex = -1;

    private DataLoader(ServiceRegistry registry) {
        this.resources = registry;
        this.load(this.getClass().getResourceAsStream("/b.xmld"));
        this.showLayer(0);
    }

    /**
     * Adds or replaces an entry under its name, the same key that parsing uses.
     */
    public final void register(PendingCall node) {
        this.entries.put(node.name, node);
    }

    public final void showLayer(int layer) {
        currentLayer = layer;
        // Layer 2 also resets the player's shortcut page and sets bit 8 of its flags.
        if (layer == 2) {
            PlayerUnit.getInstance().shortcutPage = 0;
            PlayerUnit.getInstance().flags |= 8;
        }

        // A name with no entry leaves slots[i] as it was, so an entry from an earlier layer can
        // remain there.
        for (int i = 0; i < this.rows[layer].length; i++) {
            PendingCall node;
            if ((node = (PendingCall) this.entries.get(this.rows[layer][i])) != null) {
                this.slots[i] = node;
            }
        }
    }

    public static DataLoader getInstance(ServiceRegistry registry) {
        // registry is used only on the first call. Later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new DataLoader(registry);
        }
        return instance;
    }

    /**
     * Puts the parse state back to its starting values so the reload parses like the first load;
     * slots are only overwritten by names that are found.
     */
    public final void reset() {
        this.rowIndex = -1;
        this.current = null;
        this.currentKey = 0;
        this.load(this.getClass().getResourceAsStream("/b.xmld"));
        this.showLayer(0);
    }

    /**
     * An IOException is printed and parsing stops there; anything read before it stays in entries
     * and rows.
     */
    private void load(InputStream is) {
        DataInputStream dis = new DataInputStream(is);
        AttributeReader reader = new AttributeReader();

        try {
            reader.readAttributes(dis, this);
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final Hashtable getEntries() {
        return this.entries;
    }

    /**
     * Tag -127 starts a new record and copies each attribute that is present; absent ones keep
     * PendingCall's defaults. The name comes from a Byte's decimal text, which is what lets the
     * row cells written by onString match it.
     */
    public final void onTable(byte tag, Hashtable attrs) {
        switch (tag) {
            case -128:
            default:
                break;

            case -127:
                this.current = new PendingCall();
                String hint;
                if ((hint = (String) attrs.get(new Byte((byte) -128))) != null) {
                    this.current.hint = hint;
                }

                Short pri;
                if ((pri = (Short) attrs.get(new Byte((byte) -127))) != null) {
                    this.current.priority = pri;
                }

                Boolean locked;
                if ((locked = (Boolean) attrs.get(new Byte((byte) -126))) != null) {
                    this.current.locked = locked;
                }

                String label;
                if ((label = (String) attrs.get(new Byte((byte) -125))) != null) {
                    this.current.label = label;
                }

                Byte numKeys;
                if ((numKeys = (Byte) attrs.get(new Byte((byte) -124))) != null) {
                    this.current.allocate(numKeys.byteValue());
                }

                Boolean vis;
                if ((vis = (Boolean) attrs.get(new Byte((byte) -123))) != null) {
                    this.current.visible = vis.booleanValue();
                }

                Byte nm;
                if ((nm = (Byte) attrs.get(new Byte((byte) -122))) != null) {
                    this.current.name = nm.toString();
                }
                break;

            // Tag -126 selects the key slot and fills its listener, looked up by name in the
            // registry's entries, and its key; tag -125 then stores that slot's value.
            case -126:
                Byte keyIndex;
                if ((keyIndex = (Byte) attrs.get(new Byte((byte) -128))) != null) {
                    this.currentKey = keyIndex.byteValue();
                }

                String listenerName;
                if ((listenerName = (String) attrs.get(new Byte((byte) -127))) != null) {
                    this.current.listeners[this.currentKey] = listenerName == null ? null : (EventHandler) this.resources.entries.get(listenerName);
                }

                Integer key;
                if ((key = (Integer) attrs.get(new Byte((byte) -126))) != null) {
                    this.current.keys[this.currentKey] = key;
                }
                break;

            case -125:
                Integer val;
                if ((val = (Integer) attrs.get(new Byte((byte) -128))) != null) {
                    this.current.values[this.currentKey] = val;
                }
                break;

            case -124:
            case -122:
                break;

            case -123:
                Byte _row;
                if ((_row = (Byte) attrs.get(new Byte((byte) -128))) != null) {
                    // Only the presence of the attribute matters; its value is unused, and each
                    // marker moves on to the next row.
                    ++this.rowIndex;
                }
        }
    }

    /**
     * Tag -124 allocates rows with 20 columns each. Tags -122 through -103 write columns 0 through
     * 19 of the current row; e.g. tag -115 with Byte 7 sets rows[rowIndex][7] to "7".
     */
    public final void onString(byte tag, Object value) {
        switch (tag) {
            case -128:
            case -127:
            case -126:
            case -125:
            case -123:
            default:
                break;

            case -124:
                Byte rowCount;
                if ((rowCount = (Byte) value) != null) {
                    this.rows = new String[rowCount.byteValue()][20];
                }
                break;

            case -122:
                Byte c0;
                if ((c0 = (Byte) value) != null) {
                    this.rows[this.rowIndex][0] = String.valueOf(c0);
                }

                c0.toString();
                break;

            case -121:
                Byte c1;
                if ((c1 = (Byte) value) != null) {
                    this.rows[this.rowIndex][1] = String.valueOf(c1);
                }
                break;

            case -120:
                Byte c2;
                if ((c2 = (Byte) value) != null) {
                    this.rows[this.rowIndex][2] = String.valueOf(c2);
                }
                break;

            case -119:
                Byte c3;
                if ((c3 = (Byte) value) != null) {
                    this.rows[this.rowIndex][3] = String.valueOf(c3);
                }
                break;

            case -118:
                Byte c4;
                if ((c4 = (Byte) value) != null) {
                    this.rows[this.rowIndex][4] = String.valueOf(c4);
                }
                break;

            case -117:
                Byte c5;
                if ((c5 = (Byte) value) != null) {
                    this.rows[this.rowIndex][5] = String.valueOf(c5);
                }
                break;

            case -116:
                Byte c6;
                if ((c6 = (Byte) value) != null) {
                    this.rows[this.rowIndex][6] = String.valueOf(c6);
                }
                break;

            case -115:
                Byte c7;
                if ((c7 = (Byte) value) != null) {
                    this.rows[this.rowIndex][7] = String.valueOf(c7);
                }
                break;

            case -114:
                Byte c8;
                if ((c8 = (Byte) value) != null) {
                    this.rows[this.rowIndex][8] = String.valueOf(c8);
                }
                break;

            case -113:
                Byte c9;
                if ((c9 = (Byte) value) != null) {
                    this.rows[this.rowIndex][9] = String.valueOf(c9);
                }
                break;

            case -112:
                Byte c10;
                if ((c10 = (Byte) value) != null) {
                    this.rows[this.rowIndex][10] = String.valueOf(c10);
                }
                break;

            case -111:
                Byte c11;
                if ((c11 = (Byte) value) != null) {
                    this.rows[this.rowIndex][11] = String.valueOf(c11);
                }
                break;

            case -110:
                Byte c12;
                if ((c12 = (Byte) value) != null) {
                    this.rows[this.rowIndex][12] = String.valueOf(c12);
                }
                break;

            case -109:
                Byte c13;
                if ((c13 = (Byte) value) != null) {
                    this.rows[this.rowIndex][13] = String.valueOf(c13);
                }
                break;

            case -108:
                Byte c14;
                if ((c14 = (Byte) value) != null) {
                    this.rows[this.rowIndex][14] = String.valueOf(c14);
                }
                break;

            case -107:
                Byte c15;
                if ((c15 = (Byte) value) != null) {
                    this.rows[this.rowIndex][15] = String.valueOf(c15);
                }
                break;

            case -106:
                Byte c16;
                if ((c16 = (Byte) value) != null) {
                    this.rows[this.rowIndex][16] = String.valueOf(c16);
                }
                break;

            case -105:
                Byte c17;
                if ((c17 = (Byte) value) != null) {
                    this.rows[this.rowIndex][17] = String.valueOf(c17);
                }
                break;

            case -104:
                Byte c18;
                if ((c18 = (Byte) value) != null) {
                    this.rows[this.rowIndex][18] = String.valueOf(c18);
                }
                break;

            case -103:
                Byte c19;
                if ((c19 = (Byte) value) != null) {
                    this.rows[this.rowIndex][19] = String.valueOf(c19);
                }
        }
    }

    /**
     * Runs at the start of each parse, so reset rebuilds entries from scratch.
     */
    public final void onInit() {
        this.entries.clear();
    }

    public final void onFinish() {
    }

    /**
     * Byte -127 commits current under its name, replacing any entry with that name; byte -126 sets
     * currentKey to -1.
     */
    public final void onByte(byte val) {
        switch (val) {
            case -128:
            default:
                break;

            case -127:
                this.entries.put(new String(new StringBuffer().append(this.current.name).append("").toString()), this.current);
                break;

            case -126:
                this.currentKey = -1;
        }
    }

    public final void handleEvent(int event, EventHandler sender, Object data) {
        switch (event) {
            // Event 20481 shows /xml/logo.xml as a form. Every other event is
            // ignored.
            case 20481:
                GameCanvas.instance.showFormFromStream(this.getClass().getResourceAsStream("/xml/logo.xml"));
                break;
            default:
                break;
        }
    }
}
