/*
 * Shows a removal confirmation dialog: a system icon beside the caller's message, plus Remove
 * element and Cancel buttons that carry the standard OK and Cancel ids. When history is available,
 * it adds a history checkbox and a note that the operation may take longer. The checkbox is usable
 * only when the collection is writable and history is active. historyOptions must be non-null,
 * since createDialogArea reads it unconditionally.
 */
package t3.utils.docsview.edit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.collection.history.HistoryOptions;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class RemoveElementDialog extends Dialog {

    private final String message;
    /**
     * An SWT system image id, such as SWT.ICON_WARNING, passed to Display.getSystemImage when the
     * dialog area is built.
     */
    private final int imageType;

    final HistoryOptions historyOptions;

    public RemoveElementDialog(Shell parentShell, String message, int imageType, HistoryOptions historyOptions) {
        super(parentShell);
        this.message = message;
        this.imageType = imageType;
        this.historyOptions = historyOptions;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Remove element");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Remove element", true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parentContainer) {
        Composite container = (Composite) super.createDialogArea(parentContainer);
        CLabel label = new CLabel(container, SWT.NONE);
        label.setText(message);
        // System images are owned by the display, so this dialog does not dispose the image.
        label.setImage(getShell().getDisplay().getSystemImage(imageType));

        if (historyOptions.isAvailable()) {
            Composite labelComp = new Composite(container, SWT.NONE);
            labelComp.setLayout(GridLayoutBuilder.defaults().columns(1)
                    .equalWidth(false).spacing(10, 10).margins(10, 10).build());

            Button addHistoryButton = new Button(labelComp, SWT.CHECK);
            addHistoryButton.setLayoutData(GridDataBuilder.defaults()
                    .align(SWT.FILL, SWT.FILL).grab(true, false).build());
            addHistoryButton.setText("Add documents updated through this "
                    + "operation to Collection History.");
            // As in the edit dialog, the checkbox is only usable when the collection is writable
            // and history is active.
            addHistoryButton.setEnabled(
                    historyOptions.isCollectionWritable()
                            && historyOptions.isHistoryActive());
            // The checkbox starts from the stored history selection; this dialog keeps no field of
            // its own for the choice.
            addHistoryButton.setSelection(historyOptions.isHistorySelected());
            addHistoryButton.addSelectionListener(
                    new HistoryToggleListener(this, addHistoryButton));

            Text msg = new Text(labelComp, SWT.WRAP);
            msg.setLayoutData(GridDataBuilder.defaults()
                    .align(SWT.FILL, SWT.FILL).grab(true, false).build());
            msg.setEditable(false);
            // The parent's background makes the read-only text look like a label.
            msg.setBackground(parentContainer.getBackground());
            msg.setText("This may increase the time necessary to complete "
                    + "this operation.");
            // The note is enabled only when all three flags hold; it is set once and is not
            // recomputed when the checkbox is toggled.
            msg.setEnabled(
                    historyOptions.isCollectionWritable()
                            && historyOptions.isHistoryActive()
                            && historyOptions.isHistorySelected());
        }
        return container;
    }
}
