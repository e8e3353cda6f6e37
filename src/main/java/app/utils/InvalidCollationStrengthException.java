/*
 * A checked exception for a bad collation strength; the constant holds the standard message.
 */
package app.utils;

public class InvalidCollationStrengthException extends Exception {

	public static final String STRENGTH_ERROR_MESSAGE = "Collation's \"strength\" option value must be an integer value between 1 and 5";

	public InvalidCollationStrengthException(String message) {
		super(message);
	}
}
