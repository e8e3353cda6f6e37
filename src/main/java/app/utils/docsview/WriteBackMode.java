/*
 * Two-valued form of a write-back flag: of(true) gives WRITE_BACK, and writesBack() maps it back
 * to true.
 */
package app.utils.docsview;

public enum WriteBackMode {
	WRITE_BACK, LEAVE_ALONE
	;

	public static WriteBackMode of(boolean writeBack) {
		return writeBack ? WRITE_BACK : LEAVE_ALONE;
	}

	public boolean writesBack() {
		return this == WRITE_BACK;
	}

}
