package t3.eldanex.gui.querybuilder;

/**
 * Defaults of the query tools' settings.
 */
public final class DefaultValues {

	/** Result tabs an IntelliShell tab keeps when their number is limited. */
	static final int MAX_RESULT_TABS = 10;

	private DefaultValues() {
	}

	/**
	 * Always the MAX_RESULT_TABS constant, 10.
	 */
	public static int getDefaultMaxResultTabs() {
		return MAX_RESULT_TABS;
	}
}
