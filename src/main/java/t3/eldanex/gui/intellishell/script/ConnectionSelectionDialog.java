package t3.eldanex.gui.intellishell.script;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ConnectionTreeBase;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import app.utils.connman.MongoServerConnection;
import t3.utils.export.source.NodeFactory;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.ServerExportSource;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;

public class ConnectionSelectionDialog extends BaseDialog {
    ConnectionTreeBase connectionTree;
    ExportSourceItem initialSource;
    ExportSourceItem selectedSource;
    Button okButton;
    Button cancelButton;

    /**
     * Constructor function responsible for initializing dialog and setting initial source connection.
     *
     * @param parent            Dialog parent shell
     * @param sourceConnection  Source that is preselected in the connection tree, may be null
     */
    public ConnectionSelectionDialog(Shell parent,ExportSourceItem sourceConnection) {
        // The true flag and the "ConnTreeSelection_" prefix are passed to BaseDialog as they
        // stand.
        super(parent, "ConnTreeSelection_", true);
        this.initialSource = sourceConnection;
        centerWithSize(600, 516);
    }

    /**
     * Function which creates the "OK" and "Cancel" buttons for the dialog pane
     * @param parent    root parent of the dialog that contains all other elements of the dialog
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        this.okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
        this.cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        // The tree can report a selection before the buttons exist, so OK starts enabled only if a
        // source was already chosen.
        if (null == this.selectedSource) {
            this.okButton.setEnabled(false);
        }
    }

    /**
     * Function responsible for configuring the shell pane of the dialog.
     * @param shell     shell pane of the dialog pane
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("IntelliShell Script");
    }

    /**
     * Function responsible for laying out the widgets of the dialog.
     * @param parent    Parent object which contains all other widgets on the dialog
     * @return          Control area object which contains all other widgets
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // Both the shell and the dialog area get zero-margin layouts so the header and separator
        // reach the dialog edges.
        getShell().setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());

        parent.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());
        // Sets the shell title again here, after the layouts have been replaced.
        configureShell(parent.getShell());

        // region header
        this.createHeader(parent, "Choose the source connection or database", "Select a connection or database that you would like the IntelliShell script to run on.");
        // endregion

        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayout(GridLayoutBuilder.fillDefaults().extendedMargins(15, 15, 0, 6).spacing(-1, 15).create());
        pane.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

        MongoServerConnection preselectedConnection = null;
        if (null != this.initialSource) {
            // Looks up the connection for the initial source so the tree opens with it
            // preselected; with no initial source nothing is preselected.
            preselectedConnection = AppWindow.getInstance().getMongoApp().findConnection(this.initialSource.getConnectionId(), false);
        }
        // The cast makes the method reference match the Consumer the tree constructor expects.
        this.connectionTree = new ConnectionSelectionTree(this, pane, true, 16, (Consumer<IStructuredSelection>) this::onSelectionChanged, preselectedConnection);
        this.connectionTree.initialize();
        return parent;
    }


    /**
     * Function responsible for handling a change in the selected connection item.
     * The selection is saved into the class variable and the OK button is enabled
     * only when a single server or database is selected.
     * @param selection     Information regarding selected tree item.
     */
    private void onSelectionChanged(IStructuredSelection selection) {
        if (selection.size() == 1) {
            // The source is stored even when it is neither a server nor a database, but OK stays
            // disabled in that case.
            ExportSourceItem source = NodeFactory.create(selection.iterator().next());
            this.selectedSource = source;
            // The tree can fire before createButtonsForButtonBar has run, so the OK button may
            // still be null here.
            if (null != this.okButton) {
                if ((source instanceof DatabaseExportSource) || (source instanceof ServerExportSource)) {
                    this.okButton.setEnabled(true);
                } else {
                    this.okButton.setEnabled(false);
                }
            }
        } else {
            if (null != this.okButton) {
                this.okButton.setEnabled(false);
            }
        }
    }

    /**
     * Function responsible for creating the header pane of the dialog and set its attributes.
     * @param parent    Parent which contains all other header widgets
     * @param label     Main Label containing the header message
     * @param message   Header sub-message for explaining the task of the pane
     * @return          Control area object which contains all other widgets
     */
    protected Control createHeader(Composite parent, String label, String message) {
        Composite headerPanel = new Composite(parent, SWT.NONE);
        headerPanel.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).margins(0, 0).extendedMargins(0, 0, 0, 9).spacing(0, 0).create());
        headerPanel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        Composite header = new Composite(headerPanel, SWT.NONE);
        header.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).extendedMargins(14, 14, 16, 15).spacing(0, 3).create());
        header.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        Label focusLabel = new Label(header, SWT.LEFT);
        focusLabel.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        focusLabel.setText(label);
        focusLabel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
        CLabel focusMessage = new CLabel(header, SWT.NONE);
        focusMessage.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
        focusMessage.setText(message);
        focusMessage.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());

        SwtUtils.addSeparator(headerPanel);
        return headerPanel;
    }

    /**
     * Function responsible for sending back the selected source with the dialog response
     * @return  Selected source connection
     */
    public ExportSourceItem getSelectedSource() {
        return this.selectedSource;
    }
}
