package t3.utils.conversion.transfer;

import t3.utils.export.ExportJsonMode;

/**
 * How documents are written as JSON: the JSON flavour and whether several documents form an array.
 */
public class JsonFormatOptions {

	/**
	 * By default documents are written as shell JSON, one after another, without an array.
	 */
	private ExportJsonMode mode = ExportJsonMode.JSON_MONGO_SHELL;
	private boolean asArray = false;

	public ExportJsonMode getMode() {
		return mode;
	}

	/**
	 * The with-methods change this object and return it, so calls can be chained.
	 */
	public JsonFormatOptions withMode(ExportJsonMode mode) {
		this.mode = mode;
		return this;
	}

	public boolean isAsArray() {
		return asArray;
	}

	public JsonFormatOptions withArray(boolean asArray) {
		this.asArray = asArray;
		return this;
	}
}
