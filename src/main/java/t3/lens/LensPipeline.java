package t3.lens;

import java.util.List;
import java.util.Optional;

/**
 * An aggregation pipeline read as the find query of a view: the body of a first $match stage is
 * the query and the body of a $project stage after it the projection (null where there is none).
 * A view saved on the remote server holds only these two, so any other stage, or a second or
 * misplaced $match or $project, is the error.
 */
public final class LensPipeline {

	/**
	 * %s gets the operator of the first stage that is rejected, e.g. "$group".
	 */
	static final String stageMessage = "A view saved on a remote server holds a query and a projection only: "
			+ "its pipeline can have a $match stage and then a $project stage. Remove or disable the %s stage.";

	private final String query;
	private final String projection;
	private final String error;

	private LensPipeline(String query, String projection, String error) {
		this.query = query;
		this.projection = projection;
		this.error = error;
	}

	/** Reads the stages, in pipeline order. */
	public static LensPipeline fromStages(List<LensStage> stages) {
		String query = null;
		String projection = null;
		for (int i = 0; i < stages.size(); i++) {
			LensStage stage = stages.get(i);
			// $match is accepted only at index 0; a $match anywhere later is an error.
			if ("$match".equals(stage.operator()) && i == 0) {
				query = stage.value();
			} else if ("$project".equals(stage.operator()) && projection == null) {
				projection = stage.value();
			} else {
				// Stops at the first rejected stage and keeps neither query nor projection.
				return new LensPipeline(null, null, stageMessage.formatted(stage.operator()));
			}
		}
		// An empty list gives null query and projection and no error.
		return new LensPipeline(query, projection, null);
	}

	/** The body of the $match stage, or null. */
	public String query() {
		return query;
	}

	/** The body of the $project stage, or null. */
	public String projection() {
		return projection;
	}

	/** Why the pipeline can't be saved as a view, or empty. */
	public Optional<String> getError() {
		return Optional.ofNullable(error);
	}
}
