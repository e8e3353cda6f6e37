/*
 * Message dialog whose button bar starts with a "Don't show this message again" checkbox and a
 * space-grabbing filler, followed by the standard buttons. isDontShowAgain reports the checkbox
 * state.
 */
package t3.utils.gui.connection;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.GridDataBuilder;

/**
 * This is a {@link CustomMessageDialog} containing a checkbox.
 */
class CheckboxMessageDialog extends CustomMessageDialog {

    /**
     * Starts unchecked. isDontShowAgain returns this field rather than reading the button, so the
     * value can still be read after the widgets are disposed.
     */
    protected boolean dontShowAgainChecked = false;
    protected Button dontShowAgainBox;

    CheckboxMessageDialog(final Shell parentShell, final String dialogTitle, final Image image, final String dialogMessage,
        final int dialogImageType, final String[] dialogButtonLabels, final int defaultIndex,
        final Function preClose) {

        super(parentShell, dialogTitle, image, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex, preClose);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Spanning two columns lets the button bar stretch across the parent grid instead of
        // sitting in a single cell.
        parent.setLayoutData(
            GridDataBuilder
                .newBuilder()
                .align(SWT.FILL, SWT.CENTER)
                .span(2, 1)
                .grab(true, false)
                .build()
        );
        dontShowAgainBox = new Button(parent, SWT.CHECK);
        dontShowAgainBox.setText("Don't show this message again");
        dontShowAgainBox.setLayoutData(GridDataBuilder.newBuilder().build());
        dontShowAgainBox.addSelectionListener(new SelectionSyncAdapter(this));

        Label fillerLabel = new Label(parent, SWT.NONE);
        fillerLabel.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // The two extra columns hold the checkbox and the filler. super.createButtonsForButtonBar
        // then adds one column per button, so everything stays on one row.
        GridLayout parentLayout = (GridLayout) parent.getLayout();

        // Add 2 for the checkbox and the filler label
        parentLayout.numColumns += 2;
        parentLayout.makeColumnsEqualWidth = false;

        super.createButtonsForButtonBar(parent);
    }

    public boolean isDontShowAgain() {
        return dontShowAgainChecked;
    }
}
