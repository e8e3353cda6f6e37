package t3.eldanex.gui.index.model;

/** How an index was saved from the index dialog: as a new index, or replacing an existing one. */
public enum IndexDialogResult {
	CREATED,
	/**
	 * REPLACED means an existing index was overwritten by the edited definition.
	 */
	REPLACED
}
