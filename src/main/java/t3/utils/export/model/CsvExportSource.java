package t3.utils.export.model;

import t3.utils.export.ImportSource;
import t3.utils.export.formatoptions.CsvOptions;

/**
 * An import of a CSV file, read with its options (delimiter, header row, column names and types).
 */
public class CsvExportSource extends ExportSource {

	private final ImportSource input;
	private final CsvOptions csvOptions;

	/** @param input the file read, or null when none is chosen */
	public CsvExportSource(ImportSource input, CsvOptions csvOptions, ExportTarget target) {
		// The target may be null when no collection is chosen yet.
		super(target);
		this.input = input;
		// The object is stored as given, not copied, so changes made on the page show here.
		this.csvOptions = csvOptions;
	}

	public ImportSource getInput() {
		return input;
	}

	public CsvOptions getCsvOptions() {
		return csvOptions;
	}
}
