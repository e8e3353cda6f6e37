package t3.eldanex.gui.index.util;

import t3.eldanex.gui.index.model.IndexItem;

/** Rules about indexes. */
public final class IndexChecks {

	private IndexChecks() {
	}

	/** The _id index, which cannot be dropped, changed, hidden or copied. */
	public static boolean isPrimaryKey(IndexItem index) {
		// A null index is never the primary key. The match is by name only.
		return index != null && "_id_".equals(index.getName());
	}
}
