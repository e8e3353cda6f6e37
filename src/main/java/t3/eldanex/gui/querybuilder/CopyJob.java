package t3.eldanex.gui.querybuilder;

import java.util.Map;

import t3.eldanex.mongodb.query.builder.QueryModel;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * The saved state of the IntelliShell query builder ("IntelliShellQueryBuilder"): the values of its
 * controls and the query it showed.
 */
public class CopyJob extends CompositeBase {

	public CopyJob() {
	}

	/**
	 * Rebuilds the state from a stored map.
	 */
	public CopyJob(Map map) {
		super(map);
	}

	@Override
	public String getType() {
		// The type key of this state is the builder's name, not the class name.
		return "IntelliShellQueryBuilder";
	}

	/** Keeps the query, projection, sort, skip and limit the builder shows. */
	void storeModel(QueryModel model) {
		// Each part of the model goes under its own key: filter, projection, sort, skip and limit.
		put("filter", model.getFilter());
		put("projection", model.getProjection());
		put("sort", model.getSort());
		put("skip", model.getSkip());
		put("limit", model.getLimit());
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		// Restoring this state builds a CopyContext from it.
		return new CopyContext(this, kind);
	}
}
