/*
 * Carries nine fixed booleans that a folder node hands to its menu, telling which actions are
 * enabled: adding a view, table or bucket, export, import, delete, alter, drop and exporting the
 * node. The values are set once in the constructor and only read through their getters.
 */
package app.eldanex.gui;

/**
 * The flags that a folder node (collections, views, buckets) gives its menu, in the order the
 * constructor takes them.
 */
final class ActionFlags {
	private final boolean addViewEnabled;
	private final boolean addTableEnabled;
	private final boolean addBucketEnabled;
	private final boolean exportEnabled;
	private final boolean importEnabled;
	private final boolean deleteEnabled;
	private final boolean alterEnabled;
	private final boolean dropEnabled;
	private final boolean exportNodeEnabled;

	/**
	 * Every argument is a boolean taken by position, so two swapped arguments still compile and
	 * silently enable the wrong menu action; callers must keep this order.
	 */
	ActionFlags(boolean addViewEnabled, boolean addTableEnabled, boolean addBucketEnabled, boolean exportEnabled,
			boolean importEnabled, boolean deleteEnabled, boolean alterEnabled, boolean dropEnabled,
			boolean exportNodeEnabled) {
		this.addViewEnabled = addViewEnabled;
		this.addTableEnabled = addTableEnabled;
		this.addBucketEnabled = addBucketEnabled;
		this.exportEnabled = exportEnabled;
		this.importEnabled = importEnabled;
		this.deleteEnabled = deleteEnabled;
		this.alterEnabled = alterEnabled;
		this.dropEnabled = dropEnabled;
		this.exportNodeEnabled = exportNodeEnabled;
	}

	boolean getAddViewEnabled() {
		return addViewEnabled;
	}

	boolean getAddTableEnabled() {
		return addTableEnabled;
	}

	boolean getAddBucketEnabled() {
		return addBucketEnabled;
	}

	boolean getExportEnabled() {
		return exportEnabled;
	}

	boolean getImportEnabled() {
		return importEnabled;
	}

	boolean getDeleteEnabled() {
		return deleteEnabled;
	}

	boolean getAlterEnabled() {
		return alterEnabled;
	}

	boolean getDropEnabled() {
		return dropEnabled;
	}

	boolean getExportNodeEnabled() {
		return exportNodeEnabled;
	}
}
