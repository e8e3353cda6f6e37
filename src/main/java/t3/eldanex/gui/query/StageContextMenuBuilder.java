/*
 * Rebuilds the stage context menu from scratch every time it opens, reading the selected stage
 * once and handing that same stage to every stage listener. Run, show input/output, add,
 * duplicate, edit and move items always appear, each enabled according to the selection.
 * Include/exclude, delete, copy, paste, the editor's file-menu entries and the default item are
 * added only when a stage is selected. Shortcut text for each action comes from KeyBindings.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class StageContextMenuBuilder extends MenuAdapter {
	final AggregationEditorContext context;
	final Menu menu;

	StageContextMenuBuilder(final AggregationEditorContext context, final Menu menu) {
		this.context = context;
		this.menu = menu;
	}

	@Override
	public void menuShown(final MenuEvent event) {
		// Old items are disposed first; otherwise each opening would append a full new set beneath
		// the previous one.
		for (final MenuItem item : menu.getItems())
			item.dispose();

		// May be null. Listeners keep this value, so they act on the stage that was selected when
		// the menu opened, even if the selection changes later.
		final AggregationStage selectedStage = context.getSelectedStage();

		{
			final ActionMenuItem runItem = new ActionMenuItem(menu, SWT.NONE);
			runItem.setImage(IconRegistry.getImage(IconKey.Run));
			runItem.setText("&Run The Entire Pipeline");
			KeyBindings.applyShortcut(runItem, MenuAction.AGGREGATION_RUN_PIPELINE);
			runItem.setEnabled(true);
			// Running the pipeline needs no selection, so this item is always enabled.
			runItem.addSelectionListener(new ExecuteEditorListener(context.editor));
		}

		{
			final ActionMenuItem showInputByTargetItem = new ActionMenuItem(menu, SWT.NONE);
			showInputByTargetItem.setImage(IconRegistry.getImage(IconKey.ShowInput));
			showInputByTargetItem.setText("Show Input &To This Stage");
			// Showing input or output needs a selected stage that is also included in the
			// pipeline; a disabled or absent stage greys out both this item and the output item.
			showInputByTargetItem.setEnabled(selectedStage != null && selectedStage.isEnabled());
			KeyBindings.applyShortcut(showInputByTargetItem, MenuAction.AGGREGATION_SHOW_INPUT_TO_STAGE);
			showInputByTargetItem.addSelectionListener(new ShowStageInputListener(this, selectedStage));
		}

		{
			final ActionMenuItem showOutputFromTargetItem = new ActionMenuItem(menu, SWT.NONE);
			showOutputFromTargetItem.setImage(IconRegistry.getImage(IconKey.ShowOutput));
			showOutputFromTargetItem.setText("Show Output &From This Stage");
			KeyBindings.applyShortcut(showOutputFromTargetItem, MenuAction.AGGREGATION_SHOW_OUTPUT_FROM_STAGE);
			showOutputFromTargetItem.setEnabled(selectedStage != null && selectedStage.isEnabled());
			showOutputFromTargetItem.addSelectionListener(new ShowOutputListener(this, selectedStage));
		}

		new MenuItem(menu, SWT.SEPARATOR);
		{
			final ActionMenuItem addItem = new ActionMenuItem(menu, SWT.NONE);
			addItem.setImage(IconRegistry.getImage(IconKey.Add));
			addItem.setText("&Add New Stage");
			KeyBindings.applyShortcut(addItem, MenuAction.AGGREGATION_ADD_NEW_STAGE);
			addItem.setEnabled(true);
			// Adding at the end also needs no selection.
			addItem.addSelectionListener(new AddStageAtEndListener(this));
		}

		{
			final ActionMenuItem addBeforeItem = new ActionMenuItem(menu, SWT.NONE);
			addBeforeItem.reserveImageSpace();
			addBeforeItem.setText("Add New Stage &Before Selected Stage");
			addBeforeItem.setEnabled(selectedStage != null);
			addBeforeItem.addSelectionListener(new AddStageBeforeListener(this, selectedStage));
			addBeforeItem.setEnabled(selectedStage != null);
		}

		{
			final ActionMenuItem addAfterItem = new ActionMenuItem(menu, SWT.NONE);
			addAfterItem.reserveImageSpace();
			addAfterItem.setText("Add New Stage A&fter Selected Stage");
			addAfterItem.setEnabled(selectedStage != null);
			addAfterItem.addSelectionListener(new PageSelectionListener(this, selectedStage));
			addAfterItem.setEnabled(selectedStage != null);
		}

		{
			final ActionMenuItem duplicateItem = new ActionMenuItem(menu, SWT.NONE);
			duplicateItem.setImage(IconRegistry.getImage(IconKey.Duplicate));
			duplicateItem.setText("Duplicate Selected Stage");
			duplicateItem.setEnabled(selectedStage != null);
			duplicateItem.addSelectionListener(new DuplicateStageListener(context.editor, selectedStage));
		}

		// Declared outside a block so it can later become the menu's default item.
		final ActionMenuItem editItem = new ActionMenuItem(menu, SWT.NONE);
		editItem.setImage(IconRegistry.getImage(IconKey.Edit));
		editItem.setText("&Edit Selected Stage");
		editItem.setEnabled(selectedStage != null);
		editItem.addSelectionListener(new EditStageListener(this, selectedStage));

		{
			final ActionMenuItem moveUpItem = new ActionMenuItem(menu, SWT.NONE);
			moveUpItem.setImage(IconRegistry.getImage(IconKey.MoveUp));
			moveUpItem.setText("&Move Selected Stage Up");
			KeyBindings.applyShortcut(moveUpItem, MenuAction.AGGREGATION_MOVE_STAGE_UP);
			moveUpItem.setEnabled(selectedStage != null);
			moveUpItem.addSelectionListener(new MoveStageUpListener(this, selectedStage));
			// This later call replaces the plain null check: the first stage (number 1) cannot
			// move up.
			moveUpItem.setEnabled(selectedStage != null && selectedStage.number > 1);
		}

		{
			final ActionMenuItem moveDownItem = new ActionMenuItem(menu, SWT.NONE);
			moveDownItem.setImage(IconRegistry.getImage(IconKey.MoveDown));
			moveDownItem.setText("Move Selected Stage &Down");
			KeyBindings.applyShortcut(moveDownItem, MenuAction.AGGREGATION_MOVE_STAGE_DOWN);
			moveDownItem.setEnabled(selectedStage != null);
			moveDownItem.addSelectionListener(new MoveStageDownListener(this, selectedStage));
			// Likewise the last stage cannot move down. With three stages, number 3 fails 3 < 3,
			// so numbers are taken to run from 1 to stages.size().
			moveDownItem.setEnabled(selectedStage != null
					&& selectedStage.number < context.editor.stages.size());
		}

		// Without a selection the menu ends after the move items.
		if (selectedStage != null) {
			{
				final ActionMenuItem toggleItem = new ActionMenuItem(menu, SWT.NONE);
				toggleItem.reserveImageSpace();
				// The label offers the opposite of the stage's current state: a disabled stage
				// reads Include, an enabled one Exclude.
				if (!selectedStage.isEnabled())
					toggleItem.setText("Include Stage In Pipeline");
				else
					toggleItem.setText("Exclude Stage From Pipeline");
				{
					// A locked stage keeps its menu entry but cannot be toggled.
					final boolean disableContextLocked = selectedStage.isLocked();
					toggleItem.setEnabled(!disableContextLocked);
				}
				toggleItem.addSelectionListener(new ToggleStageListener(this, selectedStage));
			}
			{

				final ActionMenuItem deleteItem = new ActionMenuItem(menu, SWT.NONE);
				deleteItem.setImage(IconRegistry.getImage(IconKey.Delete));
				deleteItem.setText("Dele&te Selected Stage");
				KeyBindings.applyShortcut(deleteItem, MenuAction.GENERAL_REMOVE_ITEM);
				deleteItem.setEnabled(selectedStage != null);
				deleteItem.addSelectionListener(new RunSelectedStageListener(context));
			}
			// Separates the stage commands from the query-wide copy and paste items.
			new MenuItem(menu, SWT.SEPARATOR);
			{
				final ActionMenuItem copyItem = new ActionMenuItem(menu, SWT.NONE);
				copyItem.setImage(IconRegistry.getImage(IconKey.Copy));
				copyItem.setText("Cop&y Aggregate Query");
				copyItem.setEnabled(true);
				copyItem.addSelectionListener(new ClearResultsListener(context.editor));
			}
			{
				final ActionMenuItem pasteItem = new ActionMenuItem(menu, SWT.NONE);
				pasteItem.setImage(IconRegistry.getImage(IconKey.Paste));
				pasteItem.setText("&Paste Aggregate Query");
				pasteItem.setEnabled(true);
				pasteItem.addSelectionListener(new SaveAsListener(context.editor));
			}
			// The editor appends its own file-menu entries after paste, before Edit is marked as
			// the menu's default item.
			context.editor.populateFileMenu(menu);
			menu.setDefaultItem(editItem);
		}
	}

}
