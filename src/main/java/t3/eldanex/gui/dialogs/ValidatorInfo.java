package t3.eldanex.gui.dialogs;

import java.util.Objects;

import org.bson.Document;

/**
 * The document validation of a collection: the validator, the validation level and the validation
 * action (as the server keeps them in the collection's options), or the error of reading them.
 */
public class ValidatorInfo {

	/**
	 * The level and action the collection has when its options name none; isDefault compares
	 * against these two.
	 */
	public static final String DEFAULT_LEVEL = "strict";
	public static final String DEFAULT_ACTION = "error";

	/** The failure of reading the collection's options; null when they were read. */
	public Throwable error;
	public Document validator = new Document();
	public String level = DEFAULT_LEVEL;
	public String action = DEFAULT_ACTION;

	/** Read from the options of a collection (listCollections); null options give the defaults. */
	public static ValidatorInfo fromOptions(Document options) {
		ValidatorInfo info = new ValidatorInfo();
		if (options != null) {
			Document validator = options.get("validator", Document.class);
			if (validator != null) info.validator = validator;
			// A missing key falls back to the default, so options without validation compare equal
			// to a new ValidatorInfo.
			info.level = options.getString("validationLevel") != null ? options.getString("validationLevel") : DEFAULT_LEVEL;
			info.action = options.getString("validationAction") != null ? options.getString("validationAction") : DEFAULT_ACTION;
		}
		return info;
	}

	/**
	 * Keeps the defaults beside the error, so isDefault is also true for a failed read; check
	 * error first.
	 */
	public static ValidatorInfo failed(Throwable error) {
		ValidatorInfo info = new ValidatorInfo();
		info.error = error;
		return info;
	}

	/** No validator, with the default level and action: the collection validates nothing. */
	public boolean isDefault() {
		return validator.isEmpty() && DEFAULT_LEVEL.equals(level) && DEFAULT_ACTION.equals(action);
	}

	/**
	 * Compares validator, level and action only; error takes no part.
	 */
	public boolean isUnchanged(ValidatorInfo other) {
		return validator.equals(other.validator) && Objects.equals(level, other.level) && Objects.equals(action, other.action);
	}
}
