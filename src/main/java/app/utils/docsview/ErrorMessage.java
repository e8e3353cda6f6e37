/*
 * Title and message pair; getMessage is an alias for message().
 */
package app.utils.docsview;

public record ErrorMessage(String title, String message) {

	public String getMessage() {
		return message;
	}
}
