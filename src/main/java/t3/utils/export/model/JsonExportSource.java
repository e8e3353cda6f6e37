package t3.utils.export.model;

import t3.utils.export.ImportSource;

/**
 * An import of a JSON file.
 */
public class JsonExportSource extends ExportSource {

	private final ImportSource input;

	/** @param input the file read, or null when none is chosen */
	public JsonExportSource(ImportSource input, ExportTarget target) {
		// The target may be null when no collection is chosen yet.
		super(target);
		this.input = input;
	}

	public ImportSource getInput() {
		return input;
	}
}
