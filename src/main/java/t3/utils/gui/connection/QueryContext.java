package t3.utils.gui.connection;

/**
 * Where an error happened: the query that ran (may be null) and the title of its window.
 */
public record QueryContext(String queryText, String windowTitle) {
}
