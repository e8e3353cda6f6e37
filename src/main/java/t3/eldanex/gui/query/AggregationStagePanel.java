/*
 * Panel for one aggregation stage whose name and layout mode are fixed at construction. It adds
 * stage-specific input and output shortcuts, copies its layout mode into the shared owner state on
 * sync, and picks its margins and border sides from that mode.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Composite;

import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabItem;

class AggregationStagePanel extends AbstractStagePanel {

	final AggregationEditorState owner;

	final int layoutMode;

	final String stageName;

	AggregationStagePanel(
			final AggregationEditorState owner,
			final Composite parent,
			final AggregationEditor editor,
			final AggregationStage stage,
			final int indexInParent,
			final Runnable selectCallback,
			final Runnable relayoutCallback,
			final TabItem parentTabItem,
			final String stageName,
			final int layoutMode
			) {
		// The super constructor may already call the overridden getters and layout builder.
		this.owner = owner;
		this.stageName = stageName;
		this.layoutMode = layoutMode;
		// If these assignments came after super, calls made during construction would see
		// stageName as null and layoutMode as 0, so the first layout branch would be chosen
		// whatever the argument was.
		super(parent, editor, stage, indexInParent, selectCallback, relayoutCallback, parentTabItem);
	}

	@Override
	protected String getStageName() {
		return stageName;
	}

	@Override
	protected AggregationStage getStage() {
		return stage;
	}

	@Override
	protected void registerActions(final ShortcutTable actionTable) {
		super.registerActions(actionTable);
		// Each lambda reads stage.getIndex() when the shortcut fires, not when it is bound, so a
		// stage that is moved later still shows its current input or output.
		actionTable.forAction(MenuAction.AGGREGATION_SHOW_INPUT_TO_STAGE)
			.bind(() -> this.editor.showStageInput(stage.getIndex()));
		actionTable.forAction(MenuAction.AGGREGATION_SHOW_OUTPUT_FROM_STAGE)
			.bind(() -> this.editor.showStageOutput(stage.getIndex()));
	}

	@Override
	protected void syncOwnerMode() {
		super.syncOwnerMode();
		this.owner.layoutMode = this.layoutMode;
	}

	@Override
	protected void buildLayout() {
		// Mode 0 uses margins 0,1,1,0 with border flags true,false,false,true. Any other value,
		// e.g. 1 or -1, uses margins 1,0,1,0 with flags true,false,true,false.
		if (layoutMode == 0) {
			this.setLayout(GridLayoutBuilder.create().margins(0, 1, 1, 0).build());
			this.addPaintListener(event -> SwtUtils.drawBorder(event.gc, AggregationStagePanel.this, true,
					false, false, true));
		} else {
			this.setLayout(GridLayoutBuilder.create().margins(1, 0, 1, 0).build());
			this.addPaintListener(event -> SwtUtils.drawBorder(event.gc, AggregationStagePanel.this, true,
					false, true, false));
		}
	}

}
