package t3.utils.export.unit;

import t3.utils.export.run.SourceSpec;

/**
 * One piece of an export job: one source written to its own output. An incremental unit writes
 * only what was added to its source since its last run.
 */
public class ExportUnit {

	/**
	 * Both fields are final: a unit never changes its source or whether it is incremental.
	 */
	private final SourceSpec source;
	private final boolean incremental;

	public ExportUnit(SourceSpec source, boolean incremental) {
		this.source = source;
		this.incremental = incremental;
	}

	public SourceSpec source() {
		return source;
	}

	public boolean isIncremental() {
		return incremental;
	}
}
