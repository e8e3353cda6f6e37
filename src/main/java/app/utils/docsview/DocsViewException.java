/*
 * Unchecked exception for document-view failures, carrying a message and optionally its cause.
 */
package app.utils.docsview;

public class DocsViewException
extends RuntimeException {
    public DocsViewException(String message) {
        super(message);
    }

    public DocsViewException(String message, Throwable cause) {
        super(message, cause);
    }
}
