/*
 * Shows a fixed list of documents handed in by the caller, without running queries. showDocuments
 * wraps the list in a DocumentQueryResult and passes it through showResult, which also expands a
 * single document and applies a one-time focus. The list itself is kept as the export source, and
 * the context menu offers copy, text copy and export. Every editing action is overridden to do
 * nothing, and the paging tool bar gains a skip-to-last button whose state, like the search
 * button's, is refreshed by updateToolItems and updateToolbarState.
 */
package app.utils.docsview;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ImportWizardTask;
import app.eldanex.gui.TabOpener;
import app.utils.DocumentQueryResult;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.eldanex.mongodb.app.MongoApp;
import app.utils.connman.ConnectionChecks;
import t3.utils.document.DocumentNode;
import t3.utils.export.source.CursorExportSource;
import t3.utils.export.sources.ViewExportSource;
import t3.utils.export.ui.wizard.ExportWizard;
import t3.utils.export.ExportFormat;
import t3.utils.export.ui.wizard.model.ExportSettings;
import t3.utils.export.ui.wizard.model.ExportSettingsFactory;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.SwtUtils;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.view.AiViewType;
import t3.utils.viewstate.CompositeBase;

/**
 * A simpler implementation of a Documents display view: where no
 * querying functionality is available or required.
 *
 */
public class StaticDocumentsView
        extends DocsPanel
        implements ToolbarController {

    /**
     * Control that receives focus once after the next result is shown.
     */
    protected Control focusControl = null;
    /**
     * Raw list of the documents last shown; showDocumentsWithDuration replaces it with the
     * caller's own list, and exportDocuments hands it to the export wizard as its document source.
     */
    protected List documents = new ArrayList();
    /**
     * Passed to the export menu item builder in showMenu; only setExpandable changes it.
     */
    protected boolean expandable = false;
    private String label = "";

    /**
     * ToolItem for jumping to the last page.
     * Added when paging toolbar is initialized.
     */
    private ToolItem skipToLastButton;

    /**
     * ToolItem for search.
     */
    private ToolItem searchItem;

    private static final String VIEW_TYPE =
            "StaticDocumentsView";

    /**
     * Takes effect the next time showMenu builds the context menu.
     */
    public void setExpandable(boolean e) {
        this.expandable = e;
    }

    public void setLabel(String s) {
        this.label = s;
    }

    /**
     * Builds the panel from top to bottom: the layout first, then the inherited controls, the left
     * search panel, the document pane that fills the rest, and finally the bottom bar. serverInfo
     * and pageSize are stored before any control is created.
     */
    public StaticDocumentsView(Composite parent,
                               DocsQueryType query,
                               MongoApp conn, AiViewType mode,
                               int size) {
        super(parent, 0, conn);
        serverInfo = conn.getServerInfo();
        pageSize = size;
        GridLayout gridLayout = GridLayoutBuilder.create().build();
        this.setLayout(gridLayout);
        // createControls runs before createLeftPanel, which lays out leftPanel and adds the search
        // button to it.
        this.createControls(this);
        createLeftPanel();
        // This panel is passed both as the parent composite and as a further collaborator,
        // together with the inherited jsonFormatter.
        viewPane = new DocsView(this, query, this, jsonFormatter);
        GridData gridData = GridDataBuilder.fillDefaults()
                .align(4, 4)
                .span(1, 1)
                .grab(true, true).create();
        viewPane.setLayoutData(gridData);
        // isEditable() and the AI setting are read only once, here, so a subclass override of
        // isEditable decides editability at construction.
        viewPane.configure(false, isEditable(), false, mode,
                AiSettingsChecker.getInstance().isEnabled());
        viewPane.addFocusHandler(focusListener);
        addLayoutListener(this);
        // The field bar is attached only for non-tree modes, and that choice is made once, from
        // the constructor's mode.
        if (mode != AiViewType.TREE_VIEW) {
            attachFieldBar(this);
        }
        // The mode is set after the pane is configured, and the view listeners are attached after
        // that.
        setViewMode(mode);
        attachViewListeners();
        buildBottomBar(this);
    }

    /**
     * Whether the shown documents are editable; false by default.
     */
    protected boolean isEditable() {
        // Returning false keeps the pane read-only, and the editing overrides below are empty
        // either way.
        return false;
    }

    @Override
    protected void createPagingItems() {
        // super builds the standard paging items first; the skip-to-last button is appended after
        // one more tool item and starts disabled until a toolbar update enables it.
        super.createPagingItems();
        pagingToolItems.add(SwtUtils.createToolItem(pagingToolBar, 4));
        skipToLastButton = new ToolItem(pagingToolBar, 8);
        skipToLastButton.setImage(IconRegistry.getImage(IconKey.LastPage));
        skipToLastButton.setToolTipText(
                "Skip to last page");
        skipToLastButton.addSelectionListener(
                new PageSelectionListener(this));
        skipToLastButton.setEnabled(false);
    }

    @Override
    public void updateToolItems(
            boolean container) {
        super.updateToolItems(container);
        if (!SwtUtils.isDisposed(skipToLastButton)) {
            // The button needs a container and a page other than the last; for example, on page 2
            // of 5 with a container it is enabled.
            skipToLastButton.setEnabled(
                    container && !this.isLastPage());
        }
    }

    /**
     * Lays out leftPanel in two columns and puts the search tool bar in it; searchItem is kept so
     * that updateToolbarState can enable it for each view mode.
     */
    protected void createLeftPanel() {
        leftPanel.setLayout(LayoutFactory.columns(2));
        SwtUtils.applyLayoutData(leftPanel, GridDataBuilder.swtDefaults()
                .hint(8, 16)
                .align(4, 16777216)
                .grab(false, false).create());
        ToolBar searchButtonBar = (ToolBar) ToolBarFinder.SEARCH.create(leftPanel);
        searchButtonBar.setLayoutData(GridDataBuilder.fillDefaults()
                .align(4, 16777216)
                .grab(false, false).create());
        searchItem = createSearchItem(searchButtonBar);
    }

    /**
     * Shows a caller-supplied list as one query result without running a query, and keeps the list
     * for export.
     */
    public void showDocumentsWithDuration(List data,
                                          Duration dur) {
        documents = data;
        DocumentQueryResult result =
                new DocumentQueryResult();
        // A null duration falls back to the inherited queryDuration, so the display keeps the last
        // known time.
        result.setDuration(
                dur == null ?
                        queryDuration : dur);
        // The result always starts at skip 0 with limit 0, whatever the size of the list.
        result.setSkip(0);
        result.setLimit(0);
        result.getDocuments()
                .addAll(data);
        // showResult below then clears the request handle, expands a single document and applies
        // any pending focus control.
        showResult(result, true);

    }

    public void showDocuments(List data) {
        // A null duration means the inherited queryDuration is shown.
        showDocumentsWithDuration(data, null);
    }

    /**
     * Builds the context menu from the standard document items plus copy, text-copy and export
     * entries, as far as the collection features allow.
     */
    @Override
    protected void showMenu(Menu visitor, CollectionFeatures description) {
        int i = 0;
        // itemAdded records whether any item comes before, so each later group gets a separator
        // only when one is needed.
        boolean itemAdded = DocsMenuBuilder.buildDocumentMenu(this, visitor, description, false);
        // Single and multiple copy exclude each other: if both flags are set, only Copy Document
        // appears. Both entries bind the same key action but use different listeners.
        if (description.isCopyDocument()) {
            DocsMenuBuilder.addSeparatorIf(visitor, itemAdded);
            itemAdded = true;
            MenuItem item = new ActionMenuItem(visitor,
                    8);
            item.setText("Copy Document");
            KeyBindings.bind(item,
                    MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
            item.setImage(duplicateIcon);
            item.addSelectionListener(new NotifyingSelectionAdapter(this));
        } else if (description.isCopyMultipleDocuments()) {
            DocsMenuBuilder.addSeparatorIf(visitor, itemAdded);
            itemAdded = true;
            MenuItem item = new ActionMenuItem(visitor,
                    8);
            item.setText("Copy Selected Documents");
            KeyBindings.bind(item,
                    MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
            item.setImage(duplicateIcon);
            item.addSelectionListener(new ViewSelectionAdapter(this));
        }
        // Text copy needs the JSON view and a connection that is not restricted; the item is
        // disabled rather than hidden when the editor has no text selection.
        if (viewPane.isJsonView() &&
                !ConnectionChecks.isRestricted(getConnectionContext().getConnectionInfo())) {
            DocsMenuBuilder.addSeparatorIf(visitor, itemAdded);
            itemAdded = true;
            MenuItem item = new ActionMenuItem(visitor,
                    8);
            item.setText("&Copy Text Selection");
            KeyBindings.bind(item,
                    MenuAction.CODE_EDITORS_COPY);
            item.setImage(copyIcon);
            item.addSelectionListener(new CopyTextSelectionListener(this));
            item.setEnabled(viewPane.getJsonView().getEditor().hasTextSelection());
        }
        // The export item always comes last, built with expandable and with whether a separator is
        // needed.
        DocsMenuBuilder.addExportItem(visitor, this, expandable, itemAdded);
    }

    /**
     * Fills default export settings with a view source from this panel's view state, connection
     * label, database and collection, and a document source that wraps the held documents list
     * with an empty string and null in its other slots.
     */
    @Override
    public void exportDocuments() {
        ExportSettings config = ExportSettingsFactory.createDefault();
        config.viewSource =
                new ViewExportSource(
                        viewPane.getViewState(),
                        getConnectionLabel(),
                        database,
                        collection);
        config.documentSource =
                new CursorExportSource(
                        "",
                        documents,
                        null,
                        getConnectionLabel(), database, collection);

        ExportWizard ir = new ExportWizard(config);
        // Only OK starts the export: the wizard's tasks and format go into an ImportWizardTask,
        // which is opened as a tab. Cancelling leaves nothing running.
        if (new AppWizardDialog(getShell(), ir).open() == Window.OK) {

            AppWindow window = AppWindow.getInstance();
            List exportTasks = ir.getExportTasks();
            ExportFormat d = ir.getFormat();
            ImportWizardTask asyncTask =
                    new ImportWizardTask(
                            window,
                            exportTasks,
                            d,
                            "T3WizardDialog",
                            window.getSettings().getWizardSettings());
            TabOpener.open(asyncTask);
        }
    }

    /**
     * The control gets focus once, after the next showResult, and the reference is then dropped.
     */
    public void setFocusControl(Control control) {
        focusControl = control;
    }

    @Override
    public void showResult(DocumentQueryResult result, boolean results) {
        // The request handle is cleared on both the panel and the result before super runs, so the
        // result is not tied to any pending request.
        setSelectedPair((RequestHandle) null);
        result.setHandle((RequestHandle) null);
        super.showResult(result, results);
        // With exactly one document, it is expanded in the tree viewer so its fields show at once;
        // zero or several documents stay collapsed.
        if (result.getDocuments().
                size() == 1) {
            viewPane
                    .getTreeView().getViewer()
                    .setExpandedState(result
                            .getDocuments().first(), true);
        }
        // A disposed control is skipped; a live one gets focus and is cleared, so later results do
        // not move the focus again.
        if (focusControl != null && !focusControl.isDisposed()) {
            focusControl.setFocus();
            focusControl = null;
        }
    }

    /**
     * This and the other empty overrides below make editing, deleting, inserting, pasting and
     * button registration do nothing in this view, whatever the base panel would do.
     */
    @Override
    public void openRemoveDialog(boolean b) { }

    @Override
    public void openUpdateDialog(boolean b) { }

    @Override
    public void registerButton(ActionButton button) { }

    @Override
    public void renameField(DocumentNode docNodes, String fieldName) { }

    @Override
    public void editValue() { }

    @Override
    public void refreshDocument() { }

    @Override
    public void addField() { }

    @Override
    public void renameField() { }

    @Override
    public void addElement() { }

    @Override
    public void addNewValue() { }

    @Override
    public void insertDocument() { }

    @Override
    public void addColumn() { }

    @Override
    public void pasteJson() { }

    @Override
    public void removeField() { }

    @Override
    public void editDocument() { }

    @Override
    public void openJsonEditorWith(Function var) { }

    @Override
    public void deleteDocument() { }

    @Override
    public void deleteSelectedItems() { }

    @Override
    public void removeMultipleDocuments() { }

    /**
     * Unlike updateToolItems, this enables skip-to-last on any page except the last, without
     * checking for a container.
     */
    @Override
    public void updateToolbarState() {
        super.updateToolbarState();
        if (!SwtUtils.isDisposed(skipToLastButton)) {
            skipToLastButton.setEnabled(
                    !this.isLastPage());
        }
        if (!SwtUtils.isDisposed(searchItem)) {
            // Search in the tree and table views depends on the matching feature; in any other
            // mode it is always enabled.
            if (viewPane.isTreeView()) {
                searchItem.setEnabled(PermissionChecker.hasFeature(Feature.TREE_VIEW_SEARCH));
            } else if (viewPane.isTableView()) {
                searchItem.setEnabled(PermissionChecker.hasFeature(Feature.TABLE_VIEW_SEARCH));
            } else {
                searchItem.setEnabled(true);
            }
        }
    }

    /**
     * final, so subclasses report the same type; each call returns a new StaticDocumentsViewType
     * bound to this view.
     */
    @Override
    public final CompositeBase getViewType() {
        return new StaticDocumentsViewType(this);
    }
}
