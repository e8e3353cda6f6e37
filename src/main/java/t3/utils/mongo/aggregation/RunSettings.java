package t3.utils.mongo.aggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

import com.mongodb.AggregationOptions;
import com.mongodb.client.AggregateIterable;

/**
 * One run of an aggregation: the pipeline sent, its options (disk use, collation, batch size) and
 * the time the server may spend (0 for no limit).
 */
public class RunSettings {

	private final List<Document> pipeline;
	private final AggregationOptions aggregationOptions;
	private final long maxTime;

	public RunSettings(List<Document> pipeline, AggregationOptions aggregationOptions, long maxTimeMillis) {
		// The list is copied, so later changes to the caller's list leave this run alone. The
		// Document stages themselves are shared, and a null pipeline throws.
		this.pipeline = new ArrayList<>(pipeline);
		this.aggregationOptions = aggregationOptions;
		this.maxTime = maxTimeMillis;
	}

	public List<Document> getPipeline() {
		// Returns the stored copy itself, so changes made through it alter this run.
		return pipeline;
	}

	public AggregationOptions getAggregationOptions() {
		return aggregationOptions;
	}

	/** The time limit in milliseconds, 0 for none. */
	public long getMaxTime() {
		return maxTime;
	}

	/** Applies the options and the time limit to an aggregation. */
	public static <T> AggregateIterable<T> applyOptions(AggregateIterable<T> aggregate, AggregationOptions options, long maxTimeMillis) {
		// Only options that are set are applied. The rest keep the aggregate's defaults.
		if (options != null) {
			if (options.getAllowDiskUse() != null) {
				aggregate.allowDiskUse(options.getAllowDiskUse());
			}
			if (options.getBatchSize() != null) {
				aggregate.batchSize(options.getBatchSize());
			}
			if (options.getCollation() != null) {
				aggregate.collation(options.getCollation());
			}
		}
		// Zero or a negative value sets no limit.
		if (maxTimeMillis > 0) {
			aggregate.maxTime(maxTimeMillis, TimeUnit.MILLISECONDS);
		}
		return aggregate;
	}
}
