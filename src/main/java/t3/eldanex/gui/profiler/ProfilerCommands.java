package t3.eldanex.gui.profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;
import t3.utils.explain.PlanStage;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;

/**
 * The server side of the query profiler: the profile command that reads or sets the profiling
 * level, the recorded operations of system.profile, and the explain command of a recorded query.
 */
final class ProfilerCommands {

	/** Most entries read from system.profile at once. */
	static final int MAX_ENTRIES = 500;
	/** Fields of a recorded command that belong to its session and not to the query. */
	private static final Set<String> SESSION_FIELDS = Set.of("lsid", "txnNumber", "autocommit", "startTransaction", "$db",
			"$clusterTime", "$readPreference", "$audit", "$client", "$configServerState");

	private ProfilerCommands() {
	}


	/** The profile command: level -1 reads the level, 0 to 2 set it (with slowms for level 1 and 2). */
	static Document levelCommand(int level, int slowMs) {
		Document command = new Document("profile", level);
		// slowms is added only for levels 1 and 2 with a value of 0 or more. levelCommand(-1, -1)
		// is {profile: -1}, which only reads.
		if (level > 0 && slowMs >= 0) {
			command.append("slowms", slowMs);
		}
		return command;
	}

	/** The recorded operations of the database, the newest first. */
	static List<Document> readEntries(MongoServerConnection connection, String database) {
		// Sorted by ts, newest first, and cut at MAX_ENTRIES, so anything older than the 500th
		// entry is not shown.
		return connection.getDatabase(database).getCollection("system.profile").find()
				.sort(new Document("ts", -1)).limit(MAX_ENTRIES).into(new ArrayList<>());
	}

	/**
	 * The explain command for the query of a recorded operation (its "command" without the session
	 * fields), or null when the operation has no explainable command.
	 */
	static Document explainCommand(Document entry, ExplainVerbosity verbosity) {
		Object recorded = entry.get("command");
		// A missing, non-document or empty command has nothing to explain.
		if (!(recorded instanceof Document command) || command.isEmpty()) {
			return null;
		}
		// The command name is the first key, e.g. {find: "c", filter: {...}} gives "find".
		String name = command.keySet().iterator().next();
		// Any other command, such as insert or getMore, gives null.
		if (!Set.of("find", "aggregate", "count", "distinct", "findAndModify", "update", "delete").contains(name)) {
			return null;
		}
		Document query = new Document();
		// Only the query's own fields are kept, in their recorded order.
		command.forEach((key, value) -> {
			if (!SESSION_FIELDS.contains(key)) {
				query.append(key, value);
			}
		});
		// The recorded command goes whole under "explain", followed by the verbosity.
		return new Document("explain", query).append("verbosity", verbosity.getServerName());
	}

	/** One line per plan stage, children indented, with what each stage examined and returned. */
	static String describe(ExplainResult result) {
		StringBuilder text = new StringBuilder();
		// Used when the reply had no queryPlanner stage tree.
		if (result.getRoot() == null) {
			return "No plan in the reply.";
		}
		describe(result.getRoot(), 0, text);
		return text.toString();
	}

	private static void describe(PlanStage stage, int depth, StringBuilder text) {
		// Two spaces per level, e.g. "  IXSCAN (a_1), 3 ms, returned 10, keys examined 10".
		text.append("  ".repeat(depth)).append(stage.getStageName());
		if (stage.getStageInfo().get("indexName") != null) {
			text.append(" (").append(stage.getStageInfo().get("indexName")).append(')');
		}
		// A negative time or count is left out of the line.
		if (stage.getExecutionTimeMillis() >= 0) {
			text.append(", ").append(stage.getExecutionTimeMillis()).append(" ms");
		}
		if (stage.getReturned() >= 0) {
			text.append(", returned ").append(stage.getReturned());
		}
		if (stage.getDocsExamined() >= 0) {
			text.append(", docs examined ").append(stage.getDocsExamined());
		}
		if (stage.getKeysExamined() >= 0) {
			text.append(", keys examined ").append(stage.getKeysExamined());
		}
		text.append('\n');
		for (PlanStage child : stage.getChildren()) {
			describe(child, depth + 1, text);
		}
	}

}
