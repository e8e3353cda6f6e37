/*
 * Confirmation dialog shown after a task is saved, asking whether to open the Task Viewer. The
 * dialog area is a two-column grid holding the system information icon and the message, and the
 * button bar holds an "Open Task Viewer" button and a Close button whose order depends on the
 * platform. The window title is set in create because the shell only exists once the base create
 * has run.
 */
package t3.tasks.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class TaskSavedDialog extends AutoSizedDialog {

    public TaskSavedDialog(Shell parentShell) {

        super(parentShell);
    }

    @Override
    public void create() {

        super.create();
        // Must follow super.create(), which builds the shell that getShell() returns.
        getShell().setText("Task saved");
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite panel = (Composite) super.createDialogArea(parent);
        // Two columns place the icon in the first cell and the message in the second, on one row.
        panel.setLayoutData(GridDataBuilder.fillDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());
        panel.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).spacing(10, 10).build());

        // The image comes from the display's system images, so the dialog does not create it and
        // does not own it.
        Image image = getShell().getDisplay().getSystemImage(SWT.ICON_INFORMATION);

        Label icon = new Label(panel, SWT.NONE);
        icon.setImage(image);
        icon.setLayoutData(GridDataBuilder.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).indent(10, 0).build());

        Label msg = new Label(panel, SWT.NONE);
        msg.setText("Your Task was saved successfully.\n\nWould you like to open the Task Viewer now?");
        msg.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).align(GridData.BEGINNING, GridData.CENTER).build());

        return panel;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // Windows puts the default "Open Task Viewer" button first and other platforms put Close
        // first; each label keeps the same button id (0 or 1) on both, so only the visual order
        // changes.
        if (PlatformUtils.isWindows()) {
            createButton(parent, 0, "Open Task Viewer", true);
            createButton(parent, 1, IDialogConstants.CLOSE_LABEL, false);
        } else {
            createButton(parent, 1, IDialogConstants.CLOSE_LABEL, false);
            createButton(parent, 0, "Open Task Viewer", true);
        }
    }
}
