package t3.utils.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.eclipse.swt.widgets.Display;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import app.utils.connman.MongoServerConnection;

/**
 * Reads and writes the stored JavaScript functions of a database: the documents of its system.js
 * collection, {_id: name, value: Code(body)}. The asynchronous calls do the database work in the
 * background and answer on the user interface thread (at once when there is none).
 */
public class FunctionDataService {

	public static final String COLLECTION = "system.js";

	/**
	 * One thread runs the tasks one at a time, in the order given. It is a daemon, so it does not
	 * keep the program running.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Stored functions");
		thread.setDaemon(true);
		return thread;
	});

	public String getCollectionName() {
		return COLLECTION;
	}

	/** The function names in alphabetical order, with the time they were read. */
	public void fetchFunctionList(MongoServerConnection connection, String database, BiConsumer<List<String>, Date> onResult,
			Consumer<Throwable> onError) {
		run(() -> {
			List<String> names = new ArrayList<>();
			// Only _id is read, and the server sorts the names. Non-string ids are shown as their
			// text.
			for (Document document : collection(connection, database).find().projection(new Document("_id", 1))
					.sort(Sorts.ascending("_id"))) {
				names.add(String.valueOf(document.get("_id")));
			}
			// The time is taken after the read has finished.
			Date date = new Date();
			return () -> onResult.accept(names, date);
		}, onError);
	}

	/** The body of one function; an error when there is no such function. */
	public void fetchFunction(MongoServerConnection connection, String database, String name, Consumer<String> onResult,
			Consumer<Throwable> onError) {
		run(() -> {
			String body = readBody(collection(connection, database).find(Filters.eq("_id", name)).first(), name);
			return () -> onResult.accept(body);
		}, onError);
	}

	/** The bodies of the named functions that exist, by name in the order asked. */
	public void fetchFunctions(MongoServerConnection connection, String database, List<String> names, Consumer<Map<String, String>> onResult,
			Consumer<Throwable> onError) {
		run(() -> {
			Map<String, Document> found = new LinkedHashMap<>();
			// A single query reads all the names. The map then lets the answer follow the order
			// asked.
			for (Document document : collection(connection, database).find(Filters.in("_id", names))) {
				found.put(String.valueOf(document.get("_id")), document);
			}
			Map<String, String> bodies = new LinkedHashMap<>();
			for (String name : names) {
				// Names that do not exist are left out. A name asked twice appears once.
				if (found.containsKey(name)) {
					bodies.put(name, readBody(found.get(name), name));
				}
			}
			return () -> onResult.accept(bodies);
		}, onError);
	}

	/**
	 * Stores a function. When one of that name exists, it is overwritten only if the confirmation
	 * (asked from this thread; null means no question) agrees. True when stored.
	 */
	public boolean saveFunction(MongoServerConnection connection, String database, String name, String body, BooleanSupplier confirmation) {
		// This runs on the caller's thread and blocks on the database.
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("The function needs a name");
		}
		MongoCollection<Document> functions = collection(connection, database);
		boolean exists = functions.countDocuments(Filters.eq("_id", name)) > 0;
		// The confirmation is asked only when the name exists. A null confirmation overwrites
		// without asking.
		if (exists && confirmation != null && !confirmation.getAsBoolean()) {
			return false;
		}
		// The upsert creates the function or replaces it. The body is stored as plain Code.
		functions.replaceOne(Filters.eq("_id", name), new Document("_id", name).append("value", new Code(body)),
				new ReplaceOptions().upsert(true));
		return true;
	}

	public void saveFunctionAsync(MongoServerConnection connection, String database, String name, String body, BooleanSupplier confirmation,
			Consumer<Boolean> onResult, Consumer<Throwable> onError) {
		run(() -> {
			// Here the confirmation is called on the background thread.
			boolean saved = saveFunction(connection, database, name, body, confirmation);
			return () -> onResult.accept(saved);
		}, onError);
	}

	/** Renames a function: stores it under the new name (asking before overwriting) and removes the old one. */
	public void renameFunction(MongoServerConnection connection, String database, String oldName, String newName, BooleanSupplier confirmation,
			Consumer<Boolean> onResult, Consumer<Throwable> onError) {
		run(() -> {
			MongoCollection<Document> functions = collection(connection, database);
			// A missing old function throws, which reaches onError with nothing saved or deleted.
			String body = readBody(functions.find(Filters.eq("_id", oldName)).first(), oldName);
			boolean saved = saveFunction(connection, database, newName, body, confirmation);
			// The old function is removed only after the new one is stored. Renaming to the same
			// name deletes nothing.
			if (saved && !newName.equals(oldName)) {
				functions.deleteOne(Filters.eq("_id", oldName));
			}
			return () -> onResult.accept(saved);
		}, onError);
	}

	public void deleteFunction(MongoServerConnection connection, String database, String name, Runnable onDone, Consumer<Throwable> onError) {
		deleteFunctions(connection, database, List.of(name), onDone, onError);
	}

	public void deleteFunctions(MongoServerConnection connection, String database, List<String> names, Runnable onDone,
			Consumer<Throwable> onError) {
		run(() -> {
			// Names that do not exist are ignored.
			collection(connection, database).deleteMany(Filters.in("_id", names));
			return onDone;
		}, onError);
	}

	private static MongoCollection<Document> collection(MongoServerConnection connection, String database) {
		return connection.getDatabase(database).getCollection(COLLECTION);
	}

	private static String readBody(Document document, String name) {
		if (document == null) {
			throw new IllegalStateException("The function " + name + " does not exist");
		}
		Object value = document.get("value");
		// Only the code is returned, and the scope of a CodeWithScope is dropped.
		if (value instanceof CodeWithScope) {
			return ((CodeWithScope) value).getCode();
		}
		if (value instanceof Code) {
			return ((Code) value).getCode();
		}
		// A missing value gives "", any other value its text.
		return value == null ? "" : value.toString();
	}

	/**
	 * Does the work in the background, then hands its answer (or the error) to the user interface
	 * thread of the caller; a caller off that thread gets the answer on the background thread.
	 */
	private void run(Work work, Consumer<Throwable> onError) {
		// The display is taken on the caller's thread. On the background thread getCurrent would
		// give null.
		Display display = Display.getCurrent();
		executor.execute(() -> {
			Runnable answer;
			try {
				answer = work.run();
			} catch (Throwable e) {
				answer = () -> onError.accept(e);
			}
			if (display == null) {
				answer.run();
			} else if (!display.isDisposed()) {
				display.asyncExec(answer);
			}
		});
	}

	@FunctionalInterface
	private interface Work {
		/**
		 * This returns the callback to run afterwards, keeping the database work apart from the
		 * answer on the user interface thread.
		 */
		Runnable run() throws Exception;
	}
}
