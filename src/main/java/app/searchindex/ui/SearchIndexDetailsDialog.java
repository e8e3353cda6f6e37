/*
 * Builds a read-only dialog for one search index that offers only a Close button. createDialogArea
 * stacks four parts in order: a summary grid, a message banner when errorMessage returns non-null,
 * a per-host table built from IndexStatusRow values (or a note when no replicas were reported),
 * and a JSON view of the definition. The banner uses the error style for failed or missing indexes
 * and the warning style for any other status. The only state that changes after construction is
 * documentText, which a check box switches between the latest definition and the full server
 * document.
 */
package app.searchindex.ui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import t3.searchindex.IndexStatus;
import app.vectorsearch.IndexIssue;
import app.vectorsearch.VectorSearchIndexEntry;
import app.utils.DocumentMessages;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/// "Search Index Details – <name>" dialog.
///
/// The top of the dialog shows the summary (name, status, queryable, type) and, when applicable, an
/// error/warning banner built from the server status messages. Below it, a table lists one row per
/// host and the index definition is shown in a text area, with a check box to switch between the
/// latest definition and the full server document.
public final class SearchIndexDetailsDialog extends BaseDialog {

    /**
     * The constructor appends the index name, formatted through DocumentMessages, to this prefix.
     */
    private static final String TITLE_PREFIX = "Search Index Details – ";
    private static final String NO_HOST_STATUS = "Per-host status not reported by the server.";
    private static final String FULL_DOCUMENT_LABEL = "Full server document";

    /**
     * The host table's height hint is min(rows, HOST_ROWS) times ROW_HEIGHT, plus one more
     * ROW_HEIGHT for the header. For example, 3 rows give 4 * 24 = 96 pixels, and 8 rows are
     * capped at 5, giving 144.
     */
    private static final int HOST_ROWS = 5;
    private static final int ROW_HEIGHT = 24;

    /// Message used when MongoDB reports no reason for a failed/stale/missing index.
    static final String NO_REASON_MESSAGE =
            "Something went wrong, but the server did not report a reason. "
                    + "Check the status of this index in your MongoDB deployment for more information.";

    /**
     * These statuses get the fixed no-reason message when the server sent no details. STALE is
     * here but not in ERROR_STATES, so a stale index gets a warning banner instead of an error
     * banner.
     */
    private static final Set<IndexStatus> FAILURE_STATES = Set.of(
            IndexStatus.FAILED, IndexStatus.STALE, IndexStatus.DOES_NOT_EXIST);
    private static final Set<IndexStatus> ERROR_STATES = Set.of(
            IndexStatus.FAILED, IndexStatus.DOES_NOT_EXIST);

    private final VectorSearchIndexEntry index;
    /**
     * Assigned in addDocumentSection and null until the dialog area is built, which is why
     * updateDocument checks it first.
     */
    private JsonEditorPanel documentText;

    /// Creates the dialog for `index`.
    ///
    /// @param parentShell the shell the dialog is attached to
    /// @param index the search index whose details are displayed
    public SearchIndexDetailsDialog(Shell parentShell, VectorSearchIndexEntry index) {
        super(parentShell);
        this.index = index;
        setTitle(TITLE_PREFIX + DocumentMessages.format(index.getName()));
        centerWithSize(900, 700);
        // The minimum size is given in dialog units and converted to pixels by SwtUtils.
        setMinimumSize(SwtUtils.dluToPixelX(640), SwtUtils.dluToPixelY(480));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        var area = (Composite) super.createDialogArea(parent);

        var content = new Composite(area, SWT.NONE);
        content.setLayout(GridLayoutBuilder.builder().margins(8, 8).spacing(0, 10).build());
        content.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        addSummary(content);
        // The banner is created only when there is something to report, so a healthy index with no
        // details goes straight from the summary to the host table.
        String errorMessage = errorMessage(index);
        if (errorMessage != null) {
            addMessageBanner(content, errorMessage);
        }
        addHostTable(content);
        addDocumentSection(content);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Close is the only button and it is the default button, so Enter also closes the dialog.
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // CLOSE_ID is mapped to close() here, and any other id goes to the inherited handling.
        if (buttonId == IDialogConstants.CLOSE_ID) {
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    // --- summary ----------------------------------------------------------------------------

    private void addSummary(Composite parent) {
        var grid = new Composite(parent, SWT.NONE);
        grid.setLayout(GridLayoutBuilder.builder().columns(2).spacing(12, 4).build());
        grid.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        addRow(grid, "Name", DocumentMessages.format(index.getName()));

        var statusLabel = addRow(grid, "Status", index.getStatusDisplayName());
        // The status value gets a color only when StatusTone provides one for this status;
        // otherwise it keeps the default foreground.
        StatusTone.of(index.getStatus()).ifPresent(tone -> statusLabel.setForeground(tone.getColor()));

        addRow(grid, "Queryable", index.isQueryable() ? "Yes" : "No");
        addRow(grid, "Type", DocumentMessages.format(index.getIndexType()));
    }

    /**
     * Adds a "name:" label and a value label as one row of the two-column grid, and returns the
     * value label so the caller can style it.
     */
    private Label addRow(Composite grid, String name, String value) {
        new Label(grid, SWT.NONE).setText(name + ":");
        var label = new Label(grid, SWT.NONE);
        // Escape ampersands so index names like "R&D" aren't turned into a mnemonic.
        label.setText(value.replace("&", "&&"));
        label.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        return label;
    }

    /// Returns the user-facing error/warning message for `index`, or `null` when there is nothing to report.
    ///
    /// Server-reported status messages take precedence. When the server reported none, a fixed
    /// fallback is used for failed, stale or missing indexes.
    static String errorMessage(VectorSearchIndexEntry index) {
        // Server details take precedence over the status check. Even a status outside
        // FAILURE_STATES shows a banner when details exist.
        if (!index.getExtraDetails().isEmpty()) {
            // Collapse messages with the same text.
            var deduped = new LinkedHashMap<String, IndexIssue>();
            // Issues are keyed by text with putIfAbsent, so the first issue for each text wins and
            // insertion order is kept. Two issues at different paths with the same text produce
            // one line carrying the first path.
            index.getExtraDetails().forEach(d -> deduped.putIfAbsent(d.getText(), d));
            return joinMessages(deduped.values());
        }
        // With no details, only failed, stale or missing statuses produce the fallback; any other
        // status returns null and no banner is built.
        return FAILURE_STATES.contains(index.getStatus()) ? NO_REASON_MESSAGE : null;
    }

    /// Returns every server-reported status message joined by newlines, used as tooltip text on the banner.
    static String allMessages(VectorSearchIndexEntry index) {
        // Unlike errorMessage, this does not collapse equal texts, so the tooltip lists every
        // reported issue, repeats included.
        return joinMessages(index.getExtraDetails());
    }

    /**
     * Each issue becomes "path: text", one per line. An empty collection yields an empty string.
     */
    private static String joinMessages(Collection<IndexIssue> details) {
        return details.stream()
                .map(d -> d.getPath() + ": " + d.getText())
                .collect(Collectors.joining("\n"));
    }

    private void addMessageBanner(Composite parent, String message) {
        var tone = ERROR_STATES.contains(index.getStatus()) ? NotificationStyle.ERROR : NotificationStyle.WARNING;

        var banner = new Composite(parent, SWT.NONE);
        banner.setLayout(GridLayoutBuilder.builder().columns(2).margins(8, 8).spacing(8, 0).build());
        banner.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        banner.setBackground(tone.getBackgroundColor());

        var icon = new Label(banner, SWT.NONE);
        icon.setImage(IconRegistry.getImage(tone.getIcon()));
        icon.setBackground(tone.getBackgroundColor());
        icon.setLayoutData(GridDataBuilder.builder().span(1, 1).build());

        // A read-only Text is used instead of a Label so the message can be selected and copied.
        var text = new Text(banner, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        text.setText(message);
        text.setBackground(tone.getBackgroundColor());
        text.setForeground(tone.getTextColor());
        // The tooltip is set only when the message came from server details, not for the fixed
        // fallback text.
        if (!index.getExtraDetails().isEmpty()) {
            text.setToolTipText(allMessages(index));
        }
        // The small width hint keeps the wrapping text from asking for its full one-line width,
        // while grab still lets it fill the dialog.
        text.setLayoutData(GridDataBuilder.builder().grab(true, false)
                .hint(100, SWT.DEFAULT)
                .build());
    }

    // --- host status table ------------------------------------------------------------------

    private void addHostTable(Composite parent) {
        // Each reported replica becomes one row, in the order getStatusDetails returns them.
        List<IndexStatusRow> rows = index.getStatusDetails().stream()
                .map(IndexStatusRow::from)
                .toList();

        // With no replicas, a wrapping note takes the place of the table and no viewer is created.
        if (rows.isEmpty()) {
            var label = new Label(parent, SWT.WRAP);
            label.setText(NO_HOST_STATUS);
            label.setLayoutData(GridDataBuilder.builder().grab(true, false)
                    .hint(100, SWT.DEFAULT)
                    .build());
            return;
        }

        // TableColumnLayout must be set on a composite whose only child is the table, so the table
        // gets its own parent.
        var tableParent = new Composite(parent, SWT.NONE);
        var columnLayout = new TableColumnLayout();
        tableParent.setLayout(columnLayout);
        tableParent.setLayoutData(GridDataBuilder.builder().grab(true, false)
                .hint(100, Math.min(rows.size(), HOST_ROWS) * ROW_HEIGHT + ROW_HEIGHT)
                .build());

        var table = (Table) ToolBarFinder.TABLE.find(tableParent);
        table.setHeaderVisible(true);

        var viewer = new TableViewer(table);
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        // The column weights 30, 15, 12, 20 and 20 are relative shares of the table width. Host
        // gets 30 of the 97 parts.
        addColumn(viewer, columnLayout,
                new ColumnSpec("Host", (Function<IndexStatusRow, String>) IndexStatusRow::getHost, 30));
        addColumn(viewer, columnLayout,
                new ColumnSpec("Status", (Function<IndexStatusRow, String>) IndexStatusRow::getStatus, 15));
        addColumn(viewer, columnLayout,
                new ColumnSpec("Queryable", (Function<IndexStatusRow, String>) IndexStatusRow::getQueryable, 12));
        addColumn(viewer, columnLayout,
                new ColumnSpec("Main index", (Function<IndexStatusRow, String>) IndexStatusRow::getMainIndex, 20));
        addColumn(viewer, columnLayout,
                new ColumnSpec("Staged index", (Function<IndexStatusRow, String>) IndexStatusRow::getStagedIndex, 20));

        viewer.setInput(rows);
    }

    /**
     * Each column gets its text through StatusRowLabelProvider, using the spec's getter. The
     * weight is registered with the layout instead of a fixed pixel width.
     */
    private static void addColumn(TableViewer viewer, TableColumnLayout columnLayout, ColumnSpec spec) {
        var column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(spec.title);
        column.setLabelProvider(new StatusRowLabelProvider(spec));
        columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(spec.columnWidth));
    }

    // --- definition viewer ------------------------------------------------------------------

    private void addDocumentSection(Composite parent) {
        documentText = new JsonEditorPanel(parent);
        documentText.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        var fullDocument = new Button(parent, SWT.CHECK);
        fullDocument.setText(FULL_DOCUMENT_LABEL);
        // With no latest definition, the check box is disabled and ticked, so the full document is
        // shown and cannot be switched off. Otherwise it starts unticked and shows the latest
        // definition.
        boolean hasLatest = !index.getLatestDefinitionJson().isEmpty();
        fullDocument.setEnabled(hasLatest);
        fullDocument.setSelection(!hasLatest);
        fullDocument.addListener(SWT.Selection, event -> updateDocument(fullDocument.getSelection()));

        // Fills the editor for the initial state, because setSelection does not send a Selection
        // event.
        updateDocument(fullDocument.getSelection());
    }

    private void updateDocument(boolean showFullDocument) {
        if (SwtUtils.isNullOrDisposed(documentText)) {
            return;
        }
        // Each toggle replaces the whole editor text with the other JSON string held by the index.
        documentText.setText(showFullDocument ? index.getDefinitionJson() : index.getLatestDefinitionJson());
    }
}
