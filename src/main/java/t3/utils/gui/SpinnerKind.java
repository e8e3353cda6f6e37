package t3.utils.gui;

/**
 * Sizes of the busy spinner.
 */
public enum SpinnerKind {
	Spinner16x16(16),
	Spinner24x24(24);

	/**
	 * Edge length in pixels of the square spinner.
	 */
	final int size;

	SpinnerKind(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
