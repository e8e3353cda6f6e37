package app.eldanex.gui;

import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportTargetMode;

/**
 * What the copy dialog chose for a clashing collection: the target mode, the id policy and the
 * dialog's format and options. Without a clash a collection goes into a new collection of its own
 * name.
 */
final class ExportTarget {

	private final ExportTargetMode mode;
	private final ExportIdPolicy idPolicy;
	private final Object format;
	private final Object options;

	ExportTarget(ExportTargetMode mode, ExportIdPolicy idPolicy, Object format, Object options) {
		this.mode = mode;
		this.idPolicy = idPolicy;
		this.format = format;
		this.options = options;
	}

	/**
	 * Used when no dialog ran: a new collection, documents whose id clashes inserted with a new
	 * id, and null format and options.
	 */
	static ExportTarget defaultTarget() {
		return new ExportTarget(ExportTargetMode.CREATE_NEW_TARGET, ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH, null, null);
	}

	ExportTargetMode getMode() {
		return mode;
	}

	ExportIdPolicy getIdPolicy() {
		return idPolicy;
	}

	Object getFormat() {
		return format;
	}

	Object getOptions() {
		return options;
	}
}
