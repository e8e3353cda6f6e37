/*
 * Persistent state record for an aggregation editor tab. It is built empty or from a stored map
 * through CompositeBase and is tagged with type "AggregationStageTab" and version 1. For a given
 * composite kind, its restorable is a new AggregationEditorState tied to this tab.
 */
package t3.eldanex.gui.query;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class AggregationTab extends CompositeBase {

    private static final String editorWeightKey = "editorWeight";
    private static final String resultsWeightKey = "resultsWeight";
    private static final String inputWeightKey = "inputWeight";
    private static final String outputWeightKey = "outputWeight";
    private static final String expandStateKey = "expandState";
    private static final String resultsSectionExpandStateKey = "resultsSectionExpandState";
    private static final String horizontalResultsSplitKey = "horizontalResultsSplit";


    public AggregationTab () {

    }

    public AggregationTab (@SuppressWarnings("rawtypes") Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "AggregationStageTab";
    }

    /**
     * Each call creates a fresh state object. Nothing is cached.
     */
    public AggregationEditorState newStageController(CompositeKind kind) {
        return new AggregationEditorState(this, kind);
    }

    @Override
    public Restorable createRestorable(CompositeKind kind) {
        return newStageController(kind);
    }

}
