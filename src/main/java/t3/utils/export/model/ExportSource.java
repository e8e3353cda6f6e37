package t3.utils.export.model;

/**
 * What an import reads and the collection it goes into.
 */
public abstract class ExportSource {

	private final ExportTarget target;

	protected ExportSource(ExportTarget target) {
		// Null until a collection is chosen.
		this.target = target;
	}

	/** The collection the import writes into; null when none is chosen. */
	public ExportTarget getTarget() {
		return target;
	}
}
