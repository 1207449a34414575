/*
 * Parses a tagged byte stream and reports what it finds to a DataListener. readAttributes reads
 * one tag byte at a time until tag 6 and calls the matching listener method. readValue decodes
 * each typed value by its code byte. The group id from the latest tag 3 is kept for later tag 5
 * records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class AttributeReader {   //属性读取器
    /**
     * Holds the last tag byte read, which is 6 once readAttributes returns normally.
     */
    private byte currentTag = -1;

    public final void readAttributes(DataInputStream dataInputStream, DataListener dataListener) throws IOException {
        byte groupId = 0;
        this.currentTag = dataInputStream.readByte();
        while (this.currentTag != 6) {
            byte code;
            // Tag 0 carries one byte that is read and discarded before onInit.
            if (this.currentTag == 0) {
                this.currentTag = dataInputStream.readByte();
                dataListener.onInit();
                this.currentTag = dataInputStream.readByte();
                continue;
            }
            // onFinish fires only when tag 2 is followed directly by tag 6; a bare tag 6 ends the
            // loop without it.
            if (this.currentTag == 2) {
                this.currentTag = dataInputStream.readByte();
                if (this.currentTag == 6) {
                    dataListener.onFinish();
                }
                continue;
            }
            if (this.currentTag == 7) {
                this.currentTag = dataInputStream.readByte();
                continue;
            }
            // Tag 3 holds a group id, an entry count, then that many pairs of key byte and typed
            // value, gathered into a table keyed by Byte. A negative count byte yields an empty
            // table.
            if (this.currentTag == 3) {
                groupId = dataInputStream.readByte();
                byte count = dataInputStream.readByte();
                Hashtable hashtable = new Hashtable();
                for (int i = 0; i < count; ++i) {
                   byte key = dataInputStream.readByte();
                   code = dataInputStream.readByte();
                    hashtable.put(new Byte(key), AttributeReader.readValue(code, dataInputStream));
                }
                dataListener.onTable(groupId, hashtable);
                this.currentTag = dataInputStream.readByte();
                continue;
            }
            // Tag 5 reports a value only when its boolean flag is true, under the group id from
            // the latest tag 3, or 0 before any tag 3.
            if (this.currentTag == 5) {
                if (dataInputStream.readBoolean()) {
                    code = dataInputStream.readByte();
                    dataListener.onString(groupId, AttributeReader.readValue(code, dataInputStream));
                }
                this.currentTag = dataInputStream.readByte();
                continue;
            }
            if (this.currentTag != 4) continue;
            code = dataInputStream.readByte();
            dataListener.onByte(code);
            this.currentTag = dataInputStream.readByte();
        }
    }

    /**
     * Codes 0 to 5 read UTF, int, short, boolean, long and byte, and any other code falls back to
     * UTF.
     */
    private static Object readValue(byte code, DataInputStream dataInputStream) throws IOException {
        switch (code) {
            case 0: {
                return dataInputStream.readUTF();
            }
            case 1: {
                int n = dataInputStream.readInt();
                return new Integer(n);
            }
            case 2: {
                short s = dataInputStream.readShort();
                return new Short(s);
            }
            case 3: {
                boolean bl = dataInputStream.readBoolean();
                return new Boolean(bl);
            }
            case 4: {
                long l = dataInputStream.readLong();
                return new Long(l);
            }
            case 5: {
                byte value = dataInputStream.readByte();
                return new Byte(value);
            }
        }
        return dataInputStream.readUTF();
    }
}
