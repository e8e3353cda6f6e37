/*
 * Text for the columns of the index tree. An index row gets its own values. A key field row gets
 * its field and kind in the name and type columns and blanks elsewhere, and any other element gets
 * empty text.
 */
package t3.eldanex.gui.index;

import java.text.DateFormat;

import t3.eldanex.gui.index.model.IndexItem;

/** The texts of the index tree's columns, for an index and for one of its key fields. */
final class IndexColumnLabels {

	private IndexColumnLabels() {
	}

	static String name(Object element) {
		if (element instanceof IndexItem index) {
			return index.getName();
		}
		return element instanceof IndexItem.KeyField key ? key.getField() : "";
	}

	static String type(Object element) {
		if (element instanceof IndexItem index) {
			return index.getType();
		}
		return element instanceof IndexItem.KeyField key ? key.getKindText() : "";
	}

	static String properties(Object element) {
		return element instanceof IndexItem index ? index.getProperties() : "";
	}

	static String size(Object element) {
		return element instanceof IndexItem index ? StatusBar.formatSize(index.getSize()) : "";
	}

	static String usage(Object element) {
		if (element instanceof IndexItem index && index.getUsage() != null) {
			// One use gives "1 op" and five give "5 ops"; an unknown count leaves the cell empty.
			return index.getUsage() + (index.getUsage() == 1 ? " op" : " ops");
		}
		return "";
	}

	static String usageToolTip(Object element) {
		// Returns null, meaning no tooltip, unless both the count and the time it is counted from
		// are known.
		if (element instanceof IndexItem index && index.getUsage() != null && index.getUsageSince() != null) {
			return "Used " + index.getUsage() + " times since " + DateFormat.getDateTimeInstance().format(index.getUsageSince());
		}
		return null;
	}
}
