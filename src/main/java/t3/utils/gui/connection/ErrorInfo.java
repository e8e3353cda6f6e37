package t3.utils.gui.connection;

/**
 * An error as the AI helper is told of it: the dialog title, the short message, the details, the
 * exception and the context.
 */
public record ErrorInfo(String title, String message, String details, Throwable cause, ErrorContext context) {
}
