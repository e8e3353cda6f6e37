/*
 * Stage editor panel that fills AbstractStagePanel's hooks with a fixed stage name and position.
 * It adds shortcuts for showing a stage's input and output and for moving the stage up or down.
 * When activated, it records its position on the shared StageOwner, and its margins and border
 * sides depend on whether it sits at position zero.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Composite;

import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabItem;

class StagePanel extends AbstractStagePanel {

    final String stageName;
    final int stageIndex;
    /**
     * Shared with other panels. activate writes this panel's stageIndex into its activeStageIndex.
     */
    final StageOwner owner;

    StagePanel(StageOwner owner, Composite parent, AggregationEditor editor, AggregationStage stage, int index,
            Runnable onFocusGained, Runnable onStageChanged, TabItem tabItem, String stageName, int stageIndex) {
        // set before the super constructor, which may already lay out the panel
        this.owner = owner;
        this.stageName = stageName;
        this.stageIndex = stageIndex;
        super(parent, editor, stage, index, onFocusGained, onStageChanged, tabItem);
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
    protected void registerShortcuts(ShortcutTable table) {
        super.registerShortcuts(table);
        // The handlers call getIndex on the stage when they fire, so they follow the stage's
        // current position rather than the fixed stageIndex.
        table.entry(MenuAction.AGGREGATION_SHOW_INPUT_TO_STAGE).setHandler(() -> editor.showStageInput(stage.getIndex()));
        table.entry(MenuAction.AGGREGATION_SHOW_OUTPUT_FROM_STAGE).setHandler(() -> editor.showStageOutput(stage.getIndex()));
        table.entry(MenuAction.AGGREGATION_MOVE_STAGE_DOWN).setHandler(() -> editor.moveStageDown(stage));
        table.entry(MenuAction.AGGREGATION_MOVE_STAGE_UP).setHandler(() -> editor.moveStageUp(stage));
    }

    @Override
    protected void activate() {
        // The base activation runs first, and only then is the owner's active index updated.
        super.activate();
        owner.activeStageIndex = stageIndex;
    }

    @Override
    protected void layoutPanel() {
        // Position zero gets different margins and different painted border sides from the later
        // positions. This branch reads stageIndex, which is why that field has to be assigned
        // before the super call.
        if (stageIndex == 0) {
            setLayout(GridLayoutBuilder.builder().margins(0, 1, 1, 0).build());
            addPaintListener(e -> SwtUtils.paintBorders(e.gc, this, true, false, false, true));
        } else {
            setLayout(GridLayoutBuilder.builder().margins(1, 0, 1, 0).build());
            addPaintListener(e -> SwtUtils.paintBorders(e.gc, this, true, false, true, false));
        }
    }

}
