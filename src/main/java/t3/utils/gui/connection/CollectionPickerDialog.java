/*
 * Lets the user pick collection names of one database on a MongoServerConnection, either by typing
 * a name or by selecting rows in a table. The table is filled from connection.getCollectionNames.
 * createDialogArea builds an info bar, a message label, a name field and the table, and
 * afterCreate fills in the bar and the message text. okPressed gathers the typed name and the
 * selected rows into a list, which callers read through getSelected once the dialog has closed.
 * viewMode picks a multi-select table instead of the plain one.
 */
package t3.utils.gui.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.TreeNodeType;
import app.utils.DocumentMessages;
import app.utils.connman.MongoServerConnection;
import t3.utils.keys.KeyBindings;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class CollectionPickerDialog extends AutoSizedDialog {
    protected MongoServerConnection connection;
    protected String database;
    protected String message;
    /**
     * Raw list of String names. It is filled only in okPressed, and it stays empty when the dialog
     * is cancelled.
     */
    private List selected = new ArrayList();
    private Table collectionTable;
    private Text nameText;
    private DatabaseInfoBar resultPanel;
    private Label messageLabel;
    private boolean viewMode;

    public CollectionPickerDialog(Shell parentShell, MongoServerConnection c, String db, String title, String m, boolean viewMode) {
        super(parentShell);
        this.connection = c;
        this.database = db;
        this.message = m;
        this.viewMode = viewMode;
        this.setTitle(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // The height hint is two thirds of the shell's current height in unscaled units, for
        // example 600 gives 400. The shell already exists here because createDialogArea runs
        // during create.
        GridData compositeGridData = GridDataBuilder
                .fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .hint(450, SwtUtils.unscaleHeight(this.getShell().getSize().y) * 2 / 3)
                .create();
        composite.setLayoutData(compositeGridData);

        resultPanel = DatabaseInfoBar.create(composite, connection,
                database, null, TreeNodeType.COLLECTION, Optional.empty());

        messageLabel = new Label(composite, SWT.NONE);
        GridData dataMessage = GridDataBuilder
                .fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .indent(0, 10)
                .create();

        messageLabel.setLayoutData(dataMessage);

        nameText = (Text) ToolBarFinder.TEXT.create(composite);
        nameText.setLayoutData(GridDataBuilder
                .fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());

        // One shortcut table binds the confirm key to okPressed, and its listener is added to both
        // the name field and the table, so confirming works from either.
        ShortcutTable st = new ShortcutTable();
        st.bind(KeyBindings.confirm()).to(this::okPressed);

        nameText.addKeyListener(ShortcutRegistry.keyListener(st));

        Label labelError = new Label(composite, SWT.NONE);
        labelError.setText("Or choose " + DocumentMessages.nounForm("collection", !this.viewMode) + ":");

        Composite tableComposite = new Composite(composite, SWT.NONE);
        GridData tableCompositeLayoutData = GridDataBuilder
                .fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .create();
        tableComposite.setLayoutData(tableCompositeLayoutData);
        // Picks the table factory by viewMode; the rest of the setup is the same for both kinds.
        collectionTable = this.viewMode
                ? (Table) (ToolBarFinder.MULTI_SELECT_TABLE.create(tableComposite))
                : (Table) (ToolBarFinder.TABLE.create(tableComposite));


        TableColumn nameTableColumn = new TableColumn(collectionTable, SWT.NONE);
        nameTableColumn.setText("Collections");

        TableColumnLayout layout = new TableColumnLayout();
        // The only column gets a weight, so it takes the whole width of tableComposite.
        layout.setColumnData(nameTableColumn, new ColumnWeightData(20));
        tableComposite.setLayout(layout);

        TableViewer tableViewer = new TableViewer(collectionTable);
        TableViewerColumn column = new TableViewerColumn(tableViewer, nameTableColumn);

        tableViewer.setContentProvider(new ArrayContentProvider());
        column.setLabelProvider(new EscapedLabelProvider(this));

        // TableViewer stores each element as the item's data, which okPressed casts back to
        // String, so the names returned here must be Strings.
        tableViewer.setInput(connection.getCollectionNames(database, true, true));

        collectionTable.addMouseListener(new CollectionDoubleClickAdapter(this));
        collectionTable.addKeyListener(ShortcutRegistry.keyListener(st));

        // Focus goes to the name field so typing starts there.
        nameText.setFocus();
        return composite;
    }

    @Override
    protected void afterCreate() {
        // Fills the info bar and message label made in createDialogArea; the bar is laid out again
        // because its text changed.
        resultPanel.refreshConnection(connection);
        resultPanel.setDatabaseText(database);
        resultPanel.layout();

        messageLabel.setText(message);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Choose",
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                "Cancel", false);
    }

    /**
     * The typed name is added first, then every selected row, and the list is not deduplicated.
     * Example: typing "logs" with row "users" selected yields [logs, users]. Only an empty field
     * is skipped, so whitespace is kept.
     */
    @Override
    protected void okPressed() {
        if (!nameText.getText().isEmpty())
            selected.add(nameText.getText());

        TableItem[] items = collectionTable.getSelection();
        if (items != null && items.length > 0) {
            for (TableItem ti : items)
                selected.add((String) ti.getData());
        }
        super.okPressed();
    }

    /**
     * Returns the dialog's own list rather than a copy.
     */
    public List getSelected() {
        return selected;
    }
}
