package app.eldanex.gui;

import t3.utils.connlist.CollectionNode;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportTargetMode;

/**
 * How one collection is copied: into which target (a new collection, the existing one replaced or
 * added to), with which policy for documents whose id exists, under which name, and the format and
 * options the copy dialog chose.
 */
final class CopyPlan {

	final CollectionNode source;
	final ExportTargetMode mode;
	final ExportIdPolicy idPolicy;
	final String targetName;
	final Object format;
	final Object options;
	/**
	 * All fields are final and set only in the constructor, so a plan keeps its choices once
	 * built.
	 */
	final boolean confirmed;

	CopyPlan(CollectionNode source, ExportTargetMode mode, ExportIdPolicy idPolicy, String targetName, Object format,
			Object options, boolean confirmed) {
		this.source = source;
		this.mode = mode;
		this.idPolicy = idPolicy;
		this.targetName = targetName;
		this.format = format;
		this.options = options;
		this.confirmed = confirmed;
	}

	/**
	 * Static form of reading targetName, usable as CopyPlan::nameOf.
	 */
	static String nameOf(CopyPlan plan) {
		return plan.targetName;
	}
}
