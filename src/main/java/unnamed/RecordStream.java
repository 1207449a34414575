package unnamed;

import java.io.IOException;

public interface RecordStream {
	void writeEntry(byte type, short id, String data);

	/**
	 * Reading may fail with IOException, which callers must handle.
	 */
	void readAll() throws IOException;

	boolean isReady();

	boolean process(MessageHandler store);

	void reset();
}
