package t3.eldanex.gui.support;

import java.util.Optional;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

/** Server lookups whose failure only means "not found". */
public final class SafeQueries {

	private SafeQueries() {
	}

	/** The call's result, or the fallback when the call fails. */
	public static <T> T callOrDefault(Supplier<T> call, T fallback) {
		try {
			return call.get();
		} catch (RuntimeException e) {
			Logger.debug(e, "Lookup failed; using the default");
			return fallback;
		}
	}

	/** The listing entry of the collection of that name in the database, if there is one. */
	public static Optional<Document> findCollection(MongoDatabase database, String name) {
		// The driver's first() gives null when no collection matches, which becomes an empty
		// Optional.
		return Optional.ofNullable(database.listCollections().filter(Filters.eq("name", name)).first());
	}
}
