package t3.utils.mongo.data.options;

/**
 * How an incremental export reads its source: the field the documents are sorted on and the last
 * value of that field the previous run exported, so the next run starts after it.
 */
public class SourceOptions {

	private final String sortField;
	private final String lastValue;

	/**
	 * @param lastValue the last exported value in shell JSON literal syntax (e.g. 42 or
	 *                  ObjectId("...")), or null when nothing was exported yet
	 */
	public SourceOptions(String sortField, String lastValue) {
		this.sortField = sortField;
		this.lastValue = lastValue;
	}

	public String getSortField() {
		return sortField;
	}

	public boolean hasLastValue() {
		// A blank string counts like null, so "  " gives false here.
		return lastValue != null && !lastValue.isBlank();
	}

	public String getLastValue() {
		return lastValue;
	}
}
