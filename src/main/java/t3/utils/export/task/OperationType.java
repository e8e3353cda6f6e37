package t3.utils.export.task;

/**
 * The kind of run a report talks about; its text is the word the report uses ("Import finished").
 */
public enum OperationType {

	IMPORT("Import"), EXPORT("Export"), COPY("Copy");

	private final String text;

	OperationType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		// This is the report word, not the constant name, e.g. EXPORT gives "Export".
		return text;
	}
}
