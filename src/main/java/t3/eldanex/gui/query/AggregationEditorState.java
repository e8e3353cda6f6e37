package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The body of an Aggregation Editor: the stage list beside the panel of the active stage, above
 * the results. Its saved state ({@link AggregationTab}) keeps the sizes of the parts, which part
 * is shown alone and whether the results sit beside the stages instead of below them.
 * {@link #layoutMode} is the position of the stage panel that was active last.
 */
public class AggregationEditorState extends Composite implements Restorable {

	/** The position of the stage whose panel was active last; -1 before any. */
	int layoutMode = -1;

	final SashForm editorAndResults;
	final SashForm stagesAndPanel;
	final Composite stageListArea;
	final Composite stagePanelArea;
	final Composite resultsArea;

	/** A new body with the default sizes. */
	AggregationEditorState(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		editorAndResults = new SashForm(this, SWT.VERTICAL | SWT.SMOOTH);
		stagesAndPanel = new SashForm(editorAndResults, SWT.HORIZONTAL | SWT.SMOOTH);
		stageListArea = area(stagesAndPanel);
		stagePanelArea = area(stagesAndPanel);
		resultsArea = area(editorAndResults);
		// The stage list starts at 30 parts of the width to the panel's 70, and the stages and
		// results split the height evenly.
		stagesAndPanel.setWeights(30, 70);
		editorAndResults.setWeights(50, 50);
	}

	/** Built back from its saved state; the kind holds the "parent" to build into. */
	AggregationEditorState(AggregationTab state, CompositeKind kind) {
		this((Composite) kind.get("parent"));
		// A missing or non-Boolean value counts as false and keeps the vertical split.
		if (Boolean.TRUE.equals(state.get("horizontalResultsSplit"))) {
			editorAndResults.setOrientation(SWT.HORIZONTAL);
		}
		setWeights(editorAndResults, state.get("editorWeight"), state.get("resultsWeight"));
		setWeights(stagesAndPanel, state.get("inputWeight"), state.get("outputWeight"));
		// "expandState": the stages alone; "resultsSectionExpandState": the results alone.
		if (Boolean.TRUE.equals(state.get("resultsSectionExpandState"))) {
			// The results flag is checked first, so if both flags were saved true, the results are
			// shown alone.
			editorAndResults.setMaximizedControl(resultsArea);
		} else if (Boolean.TRUE.equals(state.get("expandState"))) {
			editorAndResults.setMaximizedControl(stagesAndPanel);
		}
	}

	/** The body of a new editor, built back from the next saved body if there is one. */
	static AggregationEditorState create(Composite parent) {
		AggregationEditorState body = Restorable.create(AggregationEditorState.class, new CompositeKind("parent", parent));
		// Null means there was no saved body to build back; only a body made fresh here gets
		// onCreated.
		if (body == null) {
			body = new AggregationEditorState(parent);
			body.onCreated();
		}
		return body;
	}

	private static Composite area(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
		return area;
	}

	private static void setWeights(SashForm sash, Object first, Object second) {
		// Both weights must be positive numbers or the default split stays; for example, 0 and 100
		// leave it unchanged.
		if (first instanceof Number a && second instanceof Number b && a.intValue() > 0 && b.intValue() > 0) {
			sash.setWeights(a.intValue(), b.intValue());
		}
	}

	/** Shows the results beside the stages (true) or below them. */
	void setHorizontalResultsSplit(boolean horizontal) {
		editorAndResults.setOrientation(horizontal ? SWT.HORIZONTAL : SWT.VERTICAL);
		stateChanged();
	}

	/** Shows one part alone (the results or the stages), or both for null. */
	void showAlone(Control part) {
		editorAndResults.setMaximizedControl(part);
		stateChanged();
	}

	@Override
	public CompositeBase getState() {
		AggregationTab state = new AggregationTab();
		// Each array has one weight per child in creation order: stages then results, list then
		// panel. This matches the keys the restoring constructor reads.
		int[] outer = editorAndResults.getWeights();
		int[] inner = stagesAndPanel.getWeights();
		state.put("editorWeight", outer[0]);
		state.put("resultsWeight", outer[1]);
		state.put("inputWeight", inner[0]);
		state.put("outputWeight", inner[1]);
		// A SashForm shows at most one control alone, so at most one of these two flags is true;
		// both false means both parts are shown.
		state.put("expandState", editorAndResults.getMaximizedControl() == stagesAndPanel);
		state.put("resultsSectionExpandState", editorAndResults.getMaximizedControl() == resultsArea);
		state.put("horizontalResultsSplit", editorAndResults.getOrientation() == SWT.HORIZONTAL);
		return state;
	}
}
