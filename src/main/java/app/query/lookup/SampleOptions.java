package app.query.lookup;

import java.util.List;

import org.bson.Document;

/**
 * How {@link DriverSampleSource} reads one sample: a random {@code $sample} where the server has
 * it (3.2 on) and the collection is known, otherwise the first documents; at most
 * {@code maxDocuments} of them, within the time budget, with a comment where the server takes
 * one on aggregations (3.6 on).
 */
record SampleOptions(SampleMethod method, int size, long maxTimeMillis, int batchSize, String comment) {

	static final String COMMENT = "PII first look";

	static SampleOptions create(boolean nameAllowed, ServerVersion version, SampleLimits limits) {
		// $sample is used only on 3.2 and 3.6 servers, and only when the name may be used.
		// Anything else reads the first documents.
		boolean sample = nameAllowed && (version == ServerVersion.FROM_3_2 || version == ServerVersion.FROM_3_6);
		// toMillis truncates, so a budget under 1 ms would give 0; it is raised to 1.
		return new SampleOptions(sample ? SampleMethod.AGGREGATE_SAMPLE : SampleMethod.FIND_LIMIT, limits.maxDocuments(),
				Math.max(1L, limits.maxDuration().toMillis()), limits.batchSize(),
				version == ServerVersion.FROM_3_6 ? COMMENT : null);
	}

	List<Document> pipeline() {
		// The sample size is maxDocuments, the same cap as the first-documents read.
		return List.of(new Document("$sample", new Document("size", size)));
	}
}
