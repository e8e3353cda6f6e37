package app.lens;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

import t3.lens.LensAggregation;

/**
 * An aggregation that passed the checks: the managed connection it runs on, its stages as
 * documents, and the notices about options the remote server does not apply.
 */
record ResolvedAggregation(SourceConnection connection, List<Document> stages, List<String> warnings) {

	/** The aggregation task for the remote server. */
	AggregationTask toSpec(LensAggregation context) {
		String source = context.database() + "." + context.collection();
		// Stages joined into one JSON array; two stages give "[{...}, {...}]".
		String pipeline = stages.stream().map(FallbackResolver::toExtendedJson).collect(Collectors.joining(", ", "[", "]"));
		return new AggregationTask("Aggregation on " + source, "From the Aggregation Editor.", null,
				connection.connectionId(), context.database(), context.collection(), pipeline, outCollection(),
				context.allowDiskUse());
	}

	/**
	 * The collection the final $out or $merge stage writes to: its name given as text, the "coll"
	 * of an $out document, or the "into" of a $merge document (its "coll" when it names a database
	 * too); null when the stage names it otherwise.
	 */
	private String outCollection() {
		// Needs at least one stage; an empty list throws IndexOutOfBoundsException.
		Document last = stages.get(stages.size() - 1);
		// The stage's first key is taken as its operator.
		String operator = last.keySet().iterator().next();
		Object target = last.get(operator);
		if (target instanceof Document document) {
			// $merge names its target under "into", which can itself be a document with db and
			// coll.
			target = "$merge".equals(operator) ? document.get("into") : document.get("coll");
			if (target instanceof Document into) {
				target = into.get("coll");
			}
		}
		// Any other shape gives null.
		return target instanceof String name ? name : null;
	}
}
