package t3.eldanex.gui.query;

import java.util.List;

import org.bson.Document;

/** Where a pipeline's results go. */
final class ExportTarget {

	private ExportTarget() {
	}

	/**
	 * Whether the pipeline writes its results into a collection ($out or $merge as its last
	 * stage), so that running it gives no documents to show.
	 */
	static boolean isLastStageMergeOrOutAndAtlasSpecific(List<Document> pipeline) {
		if (pipeline.isEmpty()) {
			return false;
		}
		Document last = pipeline.get(pipeline.size() - 1);
		return last.containsKey("$out") || last.containsKey("$merge");
	}
}
