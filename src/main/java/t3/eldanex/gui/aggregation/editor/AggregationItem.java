package t3.eldanex.gui.aggregation.editor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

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

	/** An entry of the desktop edition's bookmark file of this kind. */
	public static AggregationItem fromSettings(Map entry, AtomicBoolean changed) {
		// Starts empty and nameless; readSettings fills it from the entry.
		return readSettings(new AggregationItem(null, ""), entry, changed);
	}

	@Override
	public String getTypeName() {
		// Used in user-facing text such as the open dialog's prompt. It is kept apart from the
		// stored type.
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
