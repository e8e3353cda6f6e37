package app.eldanex.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.MongoConnectionManager;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;

/**
 * Helpers of the comparison runner: the connection of a side of a comparison, and the title of a
 * comparison tab.
 */
final class ComparisonUtils {

	/**
	 * Only the time of day in the system zone is shown. Two comparisons run on different days at
	 * the same second get the same suffix.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

	private ComparisonUtils() {
	}

	/**
	 * The open connection of the given id among the connections (open connections or their
	 * settings); null when it is not among them or not open.
	 */
	static MongoServerConnection findById(List connections, UUID id) {
		// The first matching entry wins, whether it is an open connection or a settings entry.
		for (Object connection : connections) {
			if (connection instanceof MongoServerConnection open && id.equals(open.getId())) {
				return open;
			}
			// When a settings entry matches the id, the search stops and returns whatever the
			// connection manager yields for that id.
			if (connection instanceof ConnectionDescriptor settings && id.equals(settings.getId())) {
				return MongoConnectionManager.getInstance().getConnection(id);
			}
		}
		return null;
	}

	/** "title connection/left - connection/right (time)"; the title is left out when empty. */
	static String buildTitle(String title, Instant timestamp, ConnectionPair connections, CompareRowBase comparison) {
		String text = side(connections.left(), comparison.getLeft()) + " - " + side(connections.right(), comparison.getRight())
				+ " (" + TIME.format(timestamp) + ")";
		// For example, with title "Run", left "a" and right "b", the result is "Run a/x - b/y
		// (14:05:09)".
		return title == null || title.isEmpty() ? text : title + " " + text;
	}

	private static String side(MongoServerConnection connection, CompareSide side) {
		// A null connection leaves only the side's label, without the "name/" prefix.
		return (connection == null ? "" : connection.getName() + "/") + side.getLabel();
	}
}
