package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.chatGPT.model.CollectionPromptData;
import t3.eldanex.gui.chatGPT.model.SchemaField;
import t3.utils.swt.GridDataBuilder;

/** The fields of one scanned collection, each with a checkbox that keeps it in the prompt or not. */
final class GlobalAiHelpPanel {

	GlobalAiHelpPanel(Composite body, CollectionPromptData source) {
		for (SchemaField field : source.getFields()) {
			Button check = new Button(body, SWT.CHECK);
			check.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
			check.setText(field.getFieldName() + " (" + field.getType() + ")");
			check.setSelection(field.isSelected());
			check.addListener(SWT.Selection, e -> field.setVisible(check.getSelection()));
		}
	}
}
