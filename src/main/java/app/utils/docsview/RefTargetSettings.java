/*
 * Remembers which database and collection a reference points to, per connection host, database,
 * collection and field key. Entries live in a property store file under the app's paths. Each
 * entry is keyed by an MD5 hex hash of those four parts and holds a two-entry map serialized to
 * XML. Every save writes the store to disk at once.
 */
package app.utils.docsview;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import app.utils.AppPaths;
import app.utils.Serializer;
import t3.utils.prefs.PropertyStore;
import app.utils.connman.MongoServerConnection;

public class RefTargetSettings {
	private static final String DB_KEY = "TARGET_DB";
	private static final String COLL_KEY = "TARGET_COLL";
	private PropertyStore store;
	
	RefTargetSettings() {
		store = loadStore(AppPaths.resolve("default-ref-targets.settings").toFile());
	}
	
	private static PropertyStore loadStore(File file) {
		return PropertyStore.open(1024 * 1024, file);
	}
	
	private static String computeKey(MongoServerConnection connection, String database, String collection, String fieldKey) {
		// The parts are joined with NUL characters and null parts become empty, so "ab"+"c" and
		// "a"+"bc" give different keys; a null connection counts as an empty host.
		String input = Optional.ofNullable( connection ).map( m -> String.valueOf(m.getSettings().getDisplayHost()) ).orElse( "" ) + "\000" +
               Strings.nullToEmpty( database ) +"\000" +
               Strings.nullToEmpty( collection ) +"\000" +
               Strings.nullToEmpty( fieldKey );
		return Hashing.md5().hashString(input, StandardCharsets.UTF_8).toString();
	}
	
	void saveTarget(MongoServerConnection connection, String database, String collection, String fileKey, String targetDb, String targetColl) {
		// Both targets must be non-empty; otherwise nothing is stored and any earlier entry stays.
		if (Strings.isNullOrEmpty(targetDb) || Strings.isNullOrEmpty(targetColl))
			return;
		Map<String, String> settings = new HashMap<>();
		settings.put(DB_KEY, targetDb);
		settings.put(COLL_KEY, targetColl);
		store.put(computeKey(connection, database, collection, fileKey), Serializer.toXML(settings));
		store.save();
	}
	
	CollectionRef loadTarget(MongoServerConnection connection, String database, String collection, String fileKey) {
		String key = computeKey(connection, database, collection, fileKey);
		String value = store.get(key);
		if (Strings.isNullOrEmpty(value))
			return new CollectionRef(database, collection);
		@SuppressWarnings("unchecked")
		Map<String, String> settings = (Map<String, String>) Serializer.fromXML(value);
		// Keys missing from a stored map come back as empty strings, not null.
		return new CollectionRef(Strings.nullToEmpty(settings.get(DB_KEY)), Strings.nullToEmpty(settings.get(COLL_KEY)));
	}
}
