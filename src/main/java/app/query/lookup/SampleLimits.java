package app.query.lookup;

import java.time.Duration;

/**
 * How much one sampling run may read: its time budget, how many documents the scanner gets at a
 * time, and how many documents it reads at most.
 */
record SampleLimits(Duration maxDuration, int batchSize, int maxDocuments) {

	/**
	 * Up to 1000 documents within 5 s, fetched 100 at a time, so at most 10 batches.
	 */
	static final SampleLimits DEFAULT = new SampleLimits(Duration.ofSeconds(5), 100, 1000);
}
