/*
 * Shows the documents of a database view in a RefreshableTab with document editing switched off. A
 * tab is created in one of two ways. open builds it with a live connection and then calls
 * initialize. The package constructor rebuilds it from a saved CollectionViewTab and defers the
 * restoring that needs a connection to a callback. Feature queries and menus both pass through
 * disableDocumentOptions, and the editing overrides do nothing. buildQueryParams writes the state
 * under the same keys, query.database and view.info, that the restoring constructor reads back.
 */
package app.eldanex.gui;

import java.util.Optional;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.documents.DocumentViewListener;
import app.utils.CTabUtils;
import app.utils.TabType;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.DocsToolbarButtons;
import app.utils.docsview.DocsView;
import t3.utils.document.DocumentNode;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.state.CompositeKind;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.TabItem;

public final class ViewTab extends RefreshableTab implements DocumentViewListener {
    public static final String VIEW_ON_PREFIX = "View on: ";
    public static final String VIEW_PREFIX = "View: ";
    /**
     * Null when a restored state held no usable view info; updateTabTooltip and buildQueryParams
     * check for that.
     */
    final ServerCommandFactory viewInfo;
    private static final String VIEW_TAB_KEY = "ViewTab";

    /**
     * initialize runs only after the private constructor has returned, having already registered
     * listeners and loaded contents.
     */
    public static ViewTab open(Composite parent, AppWindow appWindow, MongoServerConnection conn, TabItem tab, String dbName, ServerCommandFactory commandInfo) {
        ViewTab viewTab = new ViewTab(parent, appWindow, conn, tab, dbName, commandInfo);
        viewTab.initialize();
        return viewTab;
    }

    private ViewTab(Composite parent, AppWindow appWindow, MongoServerConnection conn, TabItem tab, String dbName, ServerCommandFactory commandInfo) {
        super(parent, appWindow, conn, tab, dbName, commandInfo.name);
        this.viewInfo = commandInfo;
        // The font listener is paired with a dispose listener that removes it, so the registration
        // ends with the widget.
        AppWindow.getInstance().getFonts().addListener(this);
        addDisposeListener((e) -> AppWindow.getInstance().getFonts().removeListener(this));
        updateTabTooltip();
        loadContents();
    }

    ViewTab(CollectionViewTab tab, CompositeKind kind) {
        // This path passes a null connection to super; the connection arrives later through
        // restoreConnection. viewInfoFrom runs here through nameFrom and again on the next line,
        // since super must be called before the field can be set, so the stored JSON is parsed
        // twice.
        super((Composite) kind.getProperty("parent"), (AppWindow) kind.getProperty("appWindow"), null, (TabItem) kind.getProperty("tabItem"), (String) tab.get("query.database"), nameFrom(tab));
        this.viewInfo = viewInfoFrom(tab);
        updateTabTooltip();
        this.autoQuery = false;
        // Query, sort, columns and filter are restored at once, before any connection exists.
        this.restoreQuery(tab);
        this.restoreSort(tab);
        this.restoreColumns(tab);
        this.restoreFilter(tab);
        // The rest of the saved state is applied once the connection is available.
        this.restoreConnection(tab, (conn) -> {
            this.collectionPanel.updateConnection(conn);
            // Query, limits and sort are restored after refreshIfAllowed and updateControls, so
            // the saved values are the last ones applied before the toolbar and status are
            // refreshed.
            this.runWhenReady(() -> {
                this.restorePaging(tab);
                this.refreshIfAllowed();
                this.updateControls();
                this.restoreQuery(tab);
                this.restoreLimits(tab);
                this.restoreSort(tab);
                this.refreshToolbar();
                this.refreshStatus();
            });
            this.getParent().redraw();
        });
        // restoreExtras is called directly, not inside the connection callback.
        this.restoreExtras(tab);
    }

    // Prefers the serialized JSON; falls back to a view info object stored directly.
    private static ServerCommandFactory viewInfoFrom(CollectionViewTab tab) {
        ServerCommandFactory info = null;
        String infoJson = (String) tab.get("view.info");
        if (infoJson != null && !infoJson.trim().isEmpty()) {
            try {
                info = ServerCommandFactory.fromDocument(Document.parse(infoJson));
            } catch (Exception ex) {
                Logger.error((Throwable) ex);
            }
        } else {
            Object objInfo = tab.get("viewInfo");
            info = objInfo instanceof ServerCommandFactory ? (ServerCommandFactory) objInfo : null;
        }
        return info;
    }

    /**
     * Gives the empty string as the tab name when no view info can be recovered.
     */
    private static String nameFrom(CollectionViewTab tab) {
        ServerCommandFactory info = viewInfoFrom(tab);
        return info != null ? info.name : "";
    }

    @Override
    protected void updateTabTooltip() {
        TabItem tabItem = this.getTabItem();
        if (SwtUtils.isDisposed(tabItem) || this.viewInfo == null) return;
        CTabUtils.setTabTooltipFull(tabItem,
                TabType.VIEW,
                StyledLabels.styledLabel(this.getConnection(), this.database),
                StyledLabels.styledValue(this.getConnection(), this.database, this.viewInfo.name),
                StyledLabels.styledValue(this.getConnection(), this.database, this.viewInfo.viewOn)
        );
    }

    @Override
    protected void refreshIfAllowed() {
        if (AiSettingsChecker.getInstance().isEnabled()) {
            super.refreshIfAllowed();
        }
    }

    public ServerCommandFactory getViewInfo() {
        return this.viewInfo;
    }

    @Override
    public CollectionFeatures getFeatures() {
        CollectionFeatures opt = super.getFeatures();
        this.disableDocumentOptions(opt);
        return opt;
    }

    @Override
    protected void showMenu(Menu menu, CollectionFeatures options) {
        this.disableDocumentOptions(options);
        super.showMenu(menu, options);
    }

    /**
     * Mutates the given options in place, clearing the flags for value and field editing, document
     * insertion and deletion, JSON editing, paste and import.
     */
    private void disableDocumentOptions(CollectionFeatures options) {
        options.setEditValue(false);
        options.setAddNewValue(false);
        options.setRemoveField(false);
        options.setRemoveElement(false);
        options.setRenameKey(false);
        options.setAddElement(false);
        options.setAddKey(false);
        options.setAddColumn(false);
        options.setAddDocument(false);
        options.setDeleteDocument(false);
        options.setRemoveMultiple(false);
        options.setEditJson(false);
        options.setPasteDocument(false);
        options.setUpdateRemoveDialog(false);
        options.setImport(false);
    }

    @Override
    protected void createContents(Composite parent, Optional optVal) {
        this.collectionPanel = DatabaseInfoBar.create(parent,
                this.getConnection(),
                this.getDatabaseName(),
                this.getCollectionName(),
                TreeNodeType.VIEW,
                Optional.empty()
        );
        GridLayout layout = (GridLayout) this.collectionPanel.getLayout();
        layout.marginTop = 0;
    }

    @Override
    protected void createToolbar() {
        this.headerComposite.setLayout(LayoutFactory.columns(2));
        SwtUtils.applyLayoutData(this.headerComposite, GridDataBuilder.create()
                .indent(8, 16)
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .build());
        ToolBar toolBar = (ToolBar) ToolBarFinder.DEFAULT.create(this.headerComposite);
        toolBar.setLayoutData(GridDataBuilder.createDefault()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .build());
        ToolItem viewOn = new ToolItem(toolBar, SWT.PUSH);
        viewOn.setImage(IconRegistry.getImage(IconKey.DocumentView));
        KeyBindings.bind(viewOn, "View Document", MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);
        viewOn.addSelectionListener(new ViewSelectionListener(this));
        this.viewModeItem = this.addViewModeItem(toolBar);
        DocsToolbarButtons.registerViewButton(toolBar, viewOn);
    }

    @Override
    protected void createButtons(Composite parent) {
        // The Edit view item is inserted at index 0 after the inherited buttons exist, so it comes
        // first in the button bar.
        super.createButtons(parent);
        ToolItem editItem = new ToolItem(this.getButtonBar(), SWT.PUSH, 0);
        editItem.setImage(IconRegistry.getImage(IconKey.ViewEdit));
        editItem.setText("Edit view");
        editItem.setToolTipText("Edit view");
        editItem.addSelectionListener(new EditViewToolbarListener(this));
        SwtUtils.applyIndent(this.getButtonBar(), 4);
    }

    @Override
    public void openInEditor() {
        // prepareEdit is called before getEditTarget is read for applyEditSettings.
        this.prepareEdit();
        WindowOpener.applyEditSettings(this.getEditTarget(), this.getShell());
    }

    @Override
    public Color getColor() {
        // Null without a connection. Otherwise the colour is looked up by database name, the
        // literal $Views and the view name.
        return this.getConnection() == null ? null : this.getConnection().getColorManager().getColor(this.getDatabaseName(), "$Views", this.getCollectionName());
    }

    public void onDocsViewChanged(DocsView view) {
    }

    public void onDocumentNodeSelected(DocumentNode value, String path) {
    }

    /**
     * The document editing entry points from here on have empty bodies, matching the options
     * cleared in disableDocumentOptions.
     */
    @Override
    public void editValue() {
    }

    @Override
    public void addNewValue() {
    }

    @Override
    public void removeField() {
    }

    @Override
    public void deleteSelectedItems() {
    }

    @Override
    public void renameField() {
    }

    @Override
    public void addElement() {
    }

    @Override
    public void addField() {
    }

    @Override
    public void addColumn() {
    }

    @Override
    public void insertDocument() {
    }

    @Override
    public void deleteDocument() {
    }

    @Override
    public void removeMultipleDocuments() {
    }

    @Override
    public void editDocument() {
    }

    public void setTypesVisible(boolean show) {
    }

    public void setNamesVisible(boolean show) {
    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    @Override
    public void onCollectionRenamed(MongoServerConnection conn, DatabaseNode db, RevealTarget coll, String newViewName) {
        TabItem tab = this.getTabItem();
        if (SwtUtils.isDisposed(tab)) return;
        if (conn != null && db != null && coll != null) {
            if (this.getConnection().getId().equals(conn.getId()) && this.getDatabaseName().equals(db.getName()) && this.getCollectionName().equals(coll.getName())) {
                tab.setText(newViewName);
                CTabUtils.setTabTooltipFull(tab,
                        TabType.VIEW,
                        StyledStrings.describe(db.getName(), db.getAlias()),
                        StyledStrings.describe(newViewName, coll.getAlias()),
                        StyledLabels.styledValue(this.getConnection(), db.getName(), this.getViewInfo().viewOn)
                );
                this.updateTarget(db.getName(), newViewName);
                this.refreshTitle();
            }
        }
    }

    @Override
    public void onCollectionChanged(MongoServerConnection connection, String dbName, String collName) {
        if (connection != null && this.getConnectionKey() != null && this.getConnectionKey().equals(connection.getUuid())) {
            if (this.getDatabaseName() != null && this.getDatabaseName().equals(dbName)) {
                if (collName == null || this.getCollectionName() != null && this.getCollectionName().equals(collName)) {
                    this.resetResults();
                    this.updateTarget(this.database, this.collection);
                }
            }
        }
    }

    public CollectionViewTab buildQueryParams() {
        // Fills a fresh CollectionViewTab with the query, sort, projection, filter, limits,
        // format, highlights, base and extra state, then adds the keys the restoring constructor
        // reads.
        CollectionViewTab target = new CollectionViewTab();
        this.saveQuery(target);
        this.saveSort(target);
        this.saveProjection(target);
        this.saveFilter(target);
        this.saveLimits(target);
        this.saveFormat(target);
        this.saveHighlights(target);
        this.saveBase((CompositeBase) target);
        this.saveExtras(target);
        target.put("query.database", this.getDatabaseName());
        // View info is stored as JSON only when present; a tab saved without it restores with an
        // empty name and null info.
        if (this.viewInfo != null) {
            target.put("view.info", this.viewInfo.toDocument().toJson());
        }
        // extraState is merged last, so any key it shares with the entries above replaces them.
        if (this.extraState != null) {
            target.putAll(this.extraState);
        }
        return target;
    }

    @Override
    public CompositeBase createState() {
        return this.buildQueryParams();
    }
}
