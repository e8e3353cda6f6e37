/*
 * Supplies aggregation stage editors tied to this factory, built empty or from a restored
 * attribute map, and identifies them to the state framework by the type name
 * "AggregationStageEditor" at version 1.
 */
package t3.eldanex.gui.query;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class AggregationStageEditorFactory extends CompositeBase {

	public AggregationStageEditorFactory() {
		super();
	}

	public AggregationStageEditorFactory(final Map restoredAttributes) {
		super(restoredAttributes);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getType() {
		return "AggregationStageEditor";
	}

	public AggregationStageEditor createEditor(final CompositeKind kind) {
		return new AggregationStageEditor(this, kind);
	}

	/**
	 * Restoration goes through createEditor, so a restored editor and a newly created one are
	 * built the same way.
	 */
	@Override
	public Restorable createRestorable(final CompositeKind kind) {
		return createEditor(kind);
	}
}
