/*
 * Declares reading and writing of byte records keyed by a short id, plus reading a version byte.
 */
package unnamed;

import java.io.IOException;

public interface MessageHandler {
    void writeRecord(short recordId, byte[] data) throws IOException;

    byte[] readRecord(short recordId) throws IOException;

    byte getVersion();
}
