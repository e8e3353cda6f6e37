/*
 * Shows a question-style confirmation dialog whose button bar can carry a history checkbox,
 * depending on the session options passed in. Before the standard buttons are created, the bar
 * spans two columns, grabs horizontal space and gains a filler label. Its grid is widened so these
 * extra widgets sit to the left of the buttons.
 */
package app.utils.docsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.core.operations.DbSession;
import t3.utils.swt.GridDataBuilder;

public class DeleteConfirmDialog extends MessageDialog {
  DbSession dialogOptions;

  public DeleteConfirmDialog(Shell parentShell, String dialogTitle, String dialogMessage,
      String[] dialogButtonLabels, DbSession dialogOptions) {
    // No image, QUESTION type and default index 0, so the first label in dialogButtonLabels
    // becomes the default button.
    super(parentShell, dialogTitle, null, dialogMessage, MessageDialog.QUESTION,
        dialogButtonLabels, 0);
    this.dialogOptions = dialogOptions;
  }


  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    parent.setLayoutData(GridDataBuilder.newBuilder()
        .align(SWT.FILL, SWT.CENTER)
        .span(2, 1)
        .grab(true, false)
        .build());
    if (dialogOptions.hasHistoryOption()) {
      final Button button = new Button(parent, SWT.CHECK);
      // The checkbox can be toggled only when the collection is known, recordable and history is
      // already checked; otherwise it shows its state greyed out.
      button.setEnabled(dialogOptions.isCollectionKnown() && dialogOptions.isRecordable()
          && dialogOptions.isHistoryChecked());
      button.setSelection(dialogOptions.isHistoryChecked());

      button.setText("Add documents deleted through this operation to Collection History.");
      button.setLayoutData(GridDataBuilder.newBuilder().build());
      button.addSelectionListener(new CheckboxSelectionListener(this, button));


    }

    // filler label taking up the extra space left of the buttons
    new Label(parent, SWT.NONE).setLayoutData(GridDataBuilder.newBuilder()
        .align(SWT.FILL, SWT.CENTER)
        .grab(true, false)
        .build());
    GridLayout l = (GridLayout) parent.getLayout();
    l.numColumns += 2;
    // Unequal column widths let the grabbing filler absorb spare space while the buttons keep
    // their natural width.
    l.makeColumnsEqualWidth = false;

    super.createButtonsForButtonBar(parent);
  }
}
