/*
 * Builds one message from optional parts: message "bad input", no position and cause X give "bad
 * input caused by: X".
 */
package unnamed;

public final class PositionedException extends RuntimeException {
	private Throwable cause;

	public PositionedException(String message, SourcePosition position,
			Throwable cause) {
		super((message == null ? "" : message + " ")
				+ (position == null ? "" : "(position:" + position.getPositionDescription()
						+ ") ")
				+ (cause == null ? "" : "caused by: " + cause));

		this.cause = cause;
	}

	public final void printStackTrace() {
		if (this.cause == null) {
			super.printStackTrace();
		} else {
			// Holding System.err's lock keeps this header and the cause's trace together for other
			// code that synchronizes on it.
			synchronized (System.err) {
				System.err
						.println(super.getMessage() + "; nested exception is:");
				this.cause.printStackTrace();
			}
		}

	}
}
