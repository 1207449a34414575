/*
 * Contract for a message channel: write entries, read input, register handlers, reset.
 */
package unnamed;

import java.io.IOException;

public interface Transport {
	void writeEntry(byte type, short id, String data);

	void readAll() throws IOException;

	boolean isClosed();

	boolean register(MessageHandler handler);

	void reset();
}
