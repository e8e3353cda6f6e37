/*
 * Blocks OK while no schema in the referenced prompt data has a selected field, warning and
 * leaving the dialog open. Otherwise it lets the base dialog close, then installs that data on the
 * owning panel and refreshes the panel's prompt context.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.chatGPT.model.PromptDataInfo;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Edit-source-fields dialog that refuses OK while no field is selected and
 * then applies the selection to the owning panel.
 */
class FieldSelectionDialog extends EditSourceFieldsDialog {

	final PromptDataInfo tabState;
	final AiHelpComposite owner;

	FieldSelectionDialog(AiHelpComposite owner, Shell parent,
			PromptDataInfo tabState,
			Consumer<PromptDataInfo> onApply,
			PromptDataInfo ref) {
		super(parent, tabState, onApply);
		this.owner = owner;
		// Holds ref, not the tabState argument given to the base dialog; okPressed checks and
		// applies ref.
		this.tabState = ref;
	}

	@Override
	protected void okPressed() {
		// allMatch is true for an empty schema list too, so having no schemas counts as nothing
		// selected.
		boolean noneSelected = tabState.getSchemas().stream()
				.allMatch(index -> index.getFieldsBySelection(true).isEmpty());
		if (noneSelected) {
			MessageDialogs.showWarning(getShell(),
					"No fields selected",
					"No fields are selected. Please select fields to include in the prompt.");
			return;
		}

		super.okPressed();

		owner.promptData = tabState;
		owner.promptData.setId(owner.promptData.computeId());
		owner.promptData.getSchemas().forEach(index -> owner.promptDataByKey.put(index.getKey(), index));
		owner.updatePromptContext();
	}

}
