package t3.eldanex.gui.index.model;

/** An index the index dialog asks to create: the index, a comment for the operation, and whether it was a draft resumed. */
public class IndexEvent {

	private final IndexItem index;
	private final String comment;
	private final boolean startup;

	/**
	 * The event is built once from the dialog's values and its fields never change afterwards.
	 */
	public IndexEvent(IndexItem index, String comment, boolean startup) {
		this.index = index;
		this.comment = comment;
		this.startup = startup;
	}

	public IndexItem getIndex() {
		return index;
	}

	public String getComment() {
		return comment;
	}

	public boolean isStartup() {
		return startup;
	}
}
