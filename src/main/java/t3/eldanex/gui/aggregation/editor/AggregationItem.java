package t3.eldanex.gui.aggregation.editor;

import t3.eldanex.gui.query.QueryModel;
import t3.utils.gui.icons.IconKey;

/**
 * A saved aggregation: the pipeline as the mongo shell script the Aggregation Editor copies.
 */
public class AggregationItem extends QueryModel {

	public static final String TYPE = "aggregation";

	public AggregationItem(String name, String script) {
		super(name, script);
	}

	@Override
	public String getTypeName() {
		return "aggregation";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.AggregationQuery;
	}

	@Override
	protected String getStoredType() {
		return TYPE;
	}
}
