package t3.eldanex.gui.results;

/**
 * A tab that shows a result grid of a collection; Edit > Copy copies the rows selected in it.
 */
public interface ResultTab {

	/**
	 * Takes no arguments. Each tab copies from its own grid's selection.
	 */
	void copySelection();
}
