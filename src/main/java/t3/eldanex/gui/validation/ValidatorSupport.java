package t3.eldanex.gui.validation;

import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.model.Filters;

import app.utils.connman.MongoServerConnection;

/**
 * Looks up the document validators of collections on the server, for the copy commands that warn
 * that validators are not copied.
 */
public final class ValidatorSupport {

	private ValidatorSupport() {
	}

	/** The check's answer, or the default when the lookup fails (the failure is logged). */
	public static boolean callOrDefault(Callable<Boolean> check, boolean defaultValue) {
		try {
			return check.call();
		} catch (Exception e) {
			Logger.warn(e, "Could not look up the document validators");
			return defaultValue;
		}
	}

	/** Whether the collection exists and has a document validator. */
	public static boolean hasValidatorFor(MongoServerConnection connection, String database, String collection) {
		// A name filter gives at most one entry; with no such collection it is null and the answer
		// is false.
		Document info = connection.getDatabase(database).listCollections().filter(Filters.eq("name", collection)).first();
		return info != null && hasValidator(info);
	}

	/** Whether any collection of the database has a document validator. */
	public static boolean hasValidatorsIn(MongoServerConnection connection, String database) {
		// Stops at the first collection with a validator, so not every collection's info is read.
		for (Document info : connection.getDatabase(database).listCollections()) {
			if (hasValidator(info)) return true;
		}
		return false;
	}

	/**
	 * A missing options document, a missing validator and an empty validator ({}) all count as no
	 * validator.
	 */
	private static boolean hasValidator(Document collectionInfo) {
		Document options = collectionInfo.get("options", Document.class);
		Document validator = options == null ? null : options.get("validator", Document.class);
		return validator != null && !validator.isEmpty();
	}
}
