package t3.utils.docsview.dialogs;

import t3.utils.conversion.ConversionException;

/**
 * Checks JSON the user typed; throws with the position of the first error.
 */
@FunctionalInterface
public interface JsonValidator {

	/**
	 * Failures come as ConversionException, whose line and column the dialogs show.
	 */
	boolean validate(String text, boolean allowMongoSyntax) throws ConversionException;
}
