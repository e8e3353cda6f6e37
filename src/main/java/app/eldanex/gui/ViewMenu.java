/*
 * Builds and drives the View submenu: document refresh, step commands, tree/table/JSON view modes,
 * tab navigation, splits, the history manager and the global toolbar toggle. Every action looks up
 * the current tab through activeTabSupplier when it runs and works on that tab's DocsPanel, doing
 * nothing when there is none. createMenuItems must run first, because the other methods use the
 * items it stores. updateMenuState then syncs enablement and checkmarks with the current panel,
 * and the public setters let callers turn groups of items on or off.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.DocsPanel;
import app.utils.docsview.DocumentsViewType;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.SplitControl;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;

public class ViewMenu {
    ActionMenuItem refreshViewItem;
    ActionMenuItem treeViewItem;
    ActionMenuItem tableViewItem;
    ActionMenuItem jsonViewItem;
    ActionMenuItem nextTabItem;
    ActionMenuItem previousTabItem;
    ActionMenuItem closeTabItem;
    ActionMenuItem closeTabNoPromptItem;
    private ActionMenuItem splitHorizontalItem;
    private ActionMenuItem splitVerticalItem;
    /**
     * The three step commands, kept together so updateStepItems can set the shortcut and
     * enablement on each.
     */
    private StepMenuItems stepItems;
    /**
     * Enabled only when the panel's features allow document refresh and the panel reports an id.
     */
    private MenuItem refreshDocumentItem;
    /**
     * Null when the saved-queries-and-history feature is unavailable.
     */
    ActionMenuItem historyManagerItem;
    /**
     * Null in restricted mode; updateMenuState checks for that before changing its text.
     */
    ActionMenuItem globalToolbarItem;
    final AppWindow appWindow;
    /**
     * Menu that the View submenu is created under.
     */
    private final Menu parentMenu;
    /**
     * Callers read it as a TabFolderManager on every action, so it must supply one or the cast
     * throws ClassCastException.
     */
    final Supplier<TabFolderManager> activeTabSupplier;
    /**
     * Shortcut source passed to the items that take one when they are created.
     */
    private final ShortcutTable shortcutTable;
    /**
     * Set by createMenuItems and null until then.
     */
    Menu viewMenu;

    ViewMenu(AppWindow appWindow,
             Menu parentMenu,
             Supplier<TabFolderManager> activeTabSupplier,
             ShortcutTable shortcutTable) {
        this.appWindow = appWindow;
        this.parentMenu = parentMenu;
        this.activeTabSupplier = activeTabSupplier;
        this.shortcutTable = shortcutTable;
    }

    /**
     * Items are created in display order, with separators between groups. View-mode listeners are
     * attached only after createViewModeItems has filled the three fields they use, and the menu
     * listener is added last, once every item exists.
     */
    void createMenuItems() {
        viewMenu = MenuItems.createSubmenu(parentMenu, "&View");
        refreshViewItem = createRefreshViewItem(viewMenu);
        refreshDocumentItem = MenuItems.createRunnableItem(viewMenu, "Refres&h Document",
                () -> {
                    // Resolved at click time, so the command follows whichever tab is current
                    // then.
                    final DocsPanel docs = appWindow.getDocs(activeTabSupplier.get());
                    if (docs != null)
                        docs.refreshDocument();
                },
                SWT.PUSH);
        MenuHelper.addTrailingSeparator(viewMenu);
        stepItems = createStepItems(viewMenu);
        MenuHelper.addTrailingSeparator(viewMenu);
        createViewModeItems(viewMenu);
        addViewModeListeners(treeViewItem,tableViewItem, jsonViewItem);
        MenuHelper.addTrailingSeparator(viewMenu);
        createTabNavigationItems(viewMenu);
        MenuHelper.addTrailingSeparator(viewMenu);
        // Starts disabled until setTabNavigationEnabled turns it on. This item splits the current
        // tab's focused split with SWT.HORIZONTAL, while Split Horizontally passes SWT.VERTICAL.
        splitVerticalItem = MenuItems.createDisabledItem(viewMenu, "Split Vertically",
                () -> activeTabSupplier.get().dispatchSplit(activeTabSupplier.get()
                        .getFocusedSplit(), SWT.HORIZONTAL));
        splitHorizontalItem = MenuItems.createDisabledItem(viewMenu, "Split Horizontally",
                () ->activeTabSupplier.get().dispatchSplit(
                        activeTabSupplier.get().getFocusedSplit(), SWT.VERTICAL));
        MenuHelper.addTrailingSeparator(viewMenu);
        historyManagerItem = createHistoryItem(viewMenu);
        MenuHelper.addTrailingSeparator(viewMenu);
        globalToolbarItem = createGlobalToolbarItem(viewMenu);
        viewMenu.addMenuListener(new ViewMenuListener(this));
    }

    /**
     * Passes the listed items to MenuItems with true, then narrows by the current panel: view
     * modes, Refresh Document and the step items need a DocsPanel. With no panel, every checkmark
     * is cleared and the document-dependent items are disabled. Example: a panel in table mode
     * without an id gets Table View checked but Refresh Document disabled.
     */
    final void updateMenuState() {
        MenuItems.setItemsEnabled(this.viewMenu, true, new MenuItem[]{this.refreshViewItem, 
        this.treeViewItem, this.tableViewItem, this.jsonViewItem, 
        this.nextTabItem, this.previousTabItem, this.closeTabItem, 
        this.closeTabNoPromptItem, this.splitHorizontalItem, 
        this.splitVerticalItem, this.historyManagerItem, 
        this.globalToolbarItem});
        final DocsPanel docs = this.appWindow.getDocs(this.activeTabSupplier.get());
        CollectionFeatures options = null;
        boolean selected = false;
        if (docs != null) {
            options = docs.getFeatures();
            selected = docs.hasId();
            this.setViewModeItemsEnabled(true);
            this.treeViewItem.setSelection(docs.isTreeView());
            this.tableViewItem.setSelection(docs.isTableView());
            this.jsonViewItem.setSelection(docs.isJsonView());
        } else {
            this.setViewModeItemsEnabled(false);
            this.treeViewItem.setSelection(false);
            this.tableViewItem.setSelection(false);
            this.jsonViewItem.setSelection(false);
        }
        // The shortcut is reapplied on every update, before enablement is set.
        KeyBindings.applyShortcut(this.refreshDocumentItem, MenuAction.MAIN_MENU_VIEW_REFRESH_DOCUMENT);
        if (options != null) {
            this.refreshDocumentItem.setEnabled(options.isRefreshDocument() && selected);
        } else {
            this.refreshDocumentItem.setEnabled(false);
        }
        this.updateStepItems(options);
        // The toolbar item exists only outside restricted mode, and its text flips between Show
        // and Hide according to the toolbar's current visibility.
        if (null != this.globalToolbarItem) {
            this.globalToolbarItem.setText(GlobalToolBar.isToolBarVisible() ? "Hide Global Toolbar" : "Show Global Toolbar");
        }
    }

    /**
     * Each step command is enabled by its own feature flag; with null features, all three are
     * disabled. Shortcuts are applied here on every update rather than at creation.
     */
    private void updateStepItems(final CollectionFeatures options) {
        KeyBindings.applyShortcut(this.stepItems.stepIntoColumnItem(), MenuAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN);
        KeyBindings.applyShortcut(this.stepItems.stepIntoCellItem(), MenuAction.MAIN_MENU_VIEW_STEP_INTO_CELL);
        KeyBindings.applyShortcut(this.stepItems.stepOutItem(), MenuAction.MAIN_MENU_VIEW_STEP_OUT);
        if (options != null) {
            this.stepItems.stepIntoColumnItem().setEnabled(options.isStepInto());
        } else {
            this.stepItems.stepIntoColumnItem().setEnabled(false);
        }
        if (options != null) {
            this.stepItems.stepIntoCellItem().setEnabled(options.isStepIntoIndividually());
        } else {
            this.stepItems.stepIntoCellItem().setEnabled(false);
        }
        if (options != null) {
            this.stepItems.stepOutItem().setEnabled(options.isStepOut());
        } else {
            this.stepItems.stepOutItem().setEnabled(false);
        }
    }

    /**
     * Next and Previous share one traversal path that differs only by direction, and both read the
     * tab's primary and secondary focus at click time.
     */
    private void createTabNavigationItems(Menu menu) {
        nextTabItem = createNextTabItem(menu, 
                () -> traverseIfNotHandled(activeTabSupplier.get().getPrimaryFocus(),
                        activeTabSupplier.get().getSecondaryFocus(),
                        SWT.TRAVERSE_PAGE_NEXT));

        previousTabItem = createPreviousTabItem(menu,
                () -> traverseIfNotHandled(activeTabSupplier.get().getPrimaryFocus(),
                        activeTabSupplier.get().getSecondaryFocus(),
                        SWT.TRAVERSE_PAGE_PREVIOUS));
        
        closeTabItem = createCloseTabItem(menu);
        closeTabNoPromptItem = createCloseTabNoPromptItem(menu);
    }

    // A split control may handle the traversal itself; otherwise the tab folder traverses.
    private void traverseIfNotHandled(final Control primary, final DTabFolder info, final int direction) {
        // A null or disposed primary, or one that is not a SplitControl, falls through to the tab
        // folder. Example: Next Tab over a split control whose canSplitVertically is true returns
        // here, and the folder does not move.
        final boolean handled = !SwtUtils.isNullOrDisposed(primary) && primary instanceof SplitControl && this.isSplitHandled(primary, direction);
        if (handled) {
            return;
        }
        // Without a live tab folder there is nothing to traverse.
        if (SwtUtils.isNullOrDisposed(info)) {
            return;
        }
        info.traverse(direction);
    }

    /**
     * Next asks canSplitVertically and Previous asks canSplitHorizontally; any other direction
     * counts as unhandled.
     */
    private boolean isSplitHandled(final Control primary, final int direction) {
        if (direction == SWT.TRAVERSE_PAGE_NEXT) {
            return ((SplitControl) primary).canSplitVertically();
        }
        return direction == SWT.TRAVERSE_PAGE_PREVIOUS && ((SplitControl) primary).canSplitHorizontally();
    }


    /**
     * These items get their listeners later, in addViewModeListeners.
     */
    private void createViewModeItems(final Menu viewMenu) {
        this.treeViewItem = MenuItems.createActionItem(viewMenu, "&Tree View",
                MenuAction.MAIN_MENU_VIEW_ENABLE_TREE_VIEW, shortcutTable);
        this.tableViewItem = MenuItems.createActionItem(viewMenu, "Ta&ble View",
                MenuAction.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW, shortcutTable);
        this.jsonViewItem = MenuItems.createActionItem(viewMenu, "&JSON View",
                MenuAction.MAIN_MENU_VIEW_ENABLE_JSON_VIEW, shortcutTable);
    }

    /**
     * On the current panel, Step Into Column hides table columns, Step Into Cell shows them and
     * Step Out expands all rows. Each does nothing when there is no panel.
     */
    @NotNull
    private StepMenuItems createStepItems(final Menu viewMenu) {
        ActionMenuItem stepIntoColumnItem = MenuItems.createRunnableItem(viewMenu, "&Step Into Column", () -> {
            DocsPanel docs = this.appWindow.getDocs(this.activeTabSupplier.get());
            if (docs != null) {
                docs.hideTableColumns();
            }
        }, SWT.NONE);
        ActionMenuItem stepIntoCellItem = MenuItems.createRunnableItem(viewMenu, "Step Into &Cell", () -> {
            DocsPanel docs = this.appWindow.getDocs(this.activeTabSupplier.get());
            if (docs != null) {
                docs.showTableColumns();
            }
        }, SWT.NONE);
        ActionMenuItem stepOutItem = MenuItems.createRunnableItem(viewMenu, "Step &Out", () -> {
            DocsPanel docs = this.appWindow.getDocs(this.activeTabSupplier.get());
            if (docs != null) {
                docs.expandAllRows();
            }
        }, SWT.NONE);
        return new StepMenuItems(stepIntoColumnItem, stepIntoCellItem, stepOutItem);
    }

    /**
     * Starts disabled until setRefreshViewEnabled changes it; clicks go to
     * RefreshActiveTabListener, which receives this menu.
     */
    protected ActionMenuItem createRefreshViewItem(final Menu viewMenu) {
        final ActionMenuItem fRefreshViewItem = MenuItems.createLabelItem(viewMenu, "&Refresh View");
        KeyBindings.applyShortcut(fRefreshViewItem, MenuAction.MAIN_MENU_VIEW_REFRESH_VIEW, this.shortcutTable);
        fRefreshViewItem.setEnabled(false);
        fRefreshViewItem.addSelectionListener(new RefreshActiveTabListener(this));
        return fRefreshViewItem;
    }
    
    /**
     * Returns null in restricted mode, so no item is added to the menu and the field stays null.
     */
    protected ActionMenuItem createGlobalToolbarItem(final Menu viewMenu) {
        if (PermissionChecker.getChecker().isRestricted()) {
            return null;
        }
        final ActionMenuItem toggleGlobalToolbarItem = MenuItems.createLabelItem(viewMenu, "Show Global Toolbar");
        KeyBindings.applyShortcut(toggleGlobalToolbarItem, MenuAction.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR, this.shortcutTable);
        toggleGlobalToolbarItem.addSelectionListener(new ToolbarSelectionListener(this));
        return toggleGlobalToolbarItem;
    }


    /**
     * Returns null when the saved-queries-and-history feature is unavailable; otherwise the item
     * starts disabled until setHistoryEnabled turns it on.
     */
    protected ActionMenuItem createHistoryItem(final Menu viewMenu) {
        if (!PermissionChecker.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        final ActionMenuItem historyManagerItem = MenuItems.createLabelItem(viewMenu, "History Manager...");
        historyManagerItem.setEnabled(false);
        historyManagerItem.addSelectionListener(new FocusTabSelectionListener(this));
        return historyManagerItem;
    }

    /**
     * Starts disabled; its clicks go to ClearFilterListener.
     */
    protected ActionMenuItem createCloseTabItem(final Menu viewMenu) {
        final ActionMenuItem fCloseTabItem = MenuItems.createLabelItem(viewMenu, "C&lose Tab");
        KeyBindings.applyShortcut(fCloseTabItem, MenuAction.MAIN_MENU_VIEW_CLOSE_TAB, this.shortcutTable);
        fCloseTabItem.setEnabled(false);
        fCloseTabItem.addSelectionListener(new ClearFilterListener(this));
        return fCloseTabItem;
    }

    /**
     * Starts disabled; its clicks go to ShellHolderSelectionListener.
     */
    protected ActionMenuItem createCloseTabNoPromptItem(final Menu viewMenu) {
        final ActionMenuItem fCloseTabNoPromptItem = MenuItems.createLabelItem(viewMenu, "C&lose Tab (No Pro&mpt)");
        KeyBindings.applyShortcut(fCloseTabNoPromptItem, MenuAction.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT, this.shortcutTable);
        fCloseTabNoPromptItem.setEnabled(false);
        fCloseTabNoPromptItem.addSelectionListener(new ShellHolderSelectionListener(this));
        return fCloseTabNoPromptItem;
    }

    /**
     * Starts disabled until setTabNavigationEnabled or setTabNavigationEnabledWithoutSplit turns
     * it on.
     */
    protected ActionMenuItem createNextTabItem(final Menu viewMenu, final Runnable nextTabListener) {
        final ActionMenuItem fNextTabItem = MenuItems.createRunnableItem(viewMenu, "Ne&xt Tab", nextTabListener, SWT.PUSH);
        fNextTabItem.setEnabled(false);
        KeyBindings.applyShortcut(fNextTabItem, MenuAction.MAIN_MENU_VIEW_NEXT_TAB, this.shortcutTable);
        return fNextTabItem;
    }

    /**
     * Starts disabled, like Next Tab, and is enabled by the same setters.
     */
    protected ActionMenuItem createPreviousTabItem(final Menu viewMenu, final Runnable previousTabListener) {
        final ActionMenuItem fPreviousTabItem = MenuItems.createRunnableItem(viewMenu, "&Previous Tab", previousTabListener, SWT.PUSH);
        fPreviousTabItem.setEnabled(false);
        KeyBindings.applyShortcut(fPreviousTabItem, MenuAction.MAIN_MENU_VIEW_PREVIOUS_TAB, this.shortcutTable);
        return fPreviousTabItem;
    }

    /**
     * Each listener passes the checkmark pattern for its mode, with exactly one of the three flags
     * true, matching the view type.
     */
    protected void addViewModeListeners(final ActionMenuItem treeViewItem, final ActionMenuItem tableViewItem, final ActionMenuItem jsonViewItem) {
        treeViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                event -> setViewMode(true, false, false, DocumentsViewType.TREE)
        ));
        tableViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                event -> setViewMode(false,true, false, DocumentsViewType.TABLE)
        ));
        jsonViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                event -> setViewMode(false,false, true, DocumentsViewType.JSON)
        ));
    }

    /** Switches the panel to the view type and keeps it as the default. */
    private static void applyViewType(DocsPanel docs, DocumentsViewType type) {
        // The type's ordinal is looked up in DocsViewSwitchMap. Case 1 switches to table, 2 to
        // tree and 3 to JSON, and any other value leaves the panel as it is.
        switch (DocsViewSwitchMap.$SwitchMap$t3$utils$docsview$ViewMode[type.ordinal()]) {
            case 1:
                docs.switchToTableView(true);
                break;
            case 2:
                docs.switchToTreeView(true);
                break;
            case 3:
                docs.switchToJsonView(true);
                break;
        }
    }

    /**
     * Checkmarks change only if the panel reports the requested mode afterwards, so a switch the
     * panel does not make leaves them as they were. Example: choosing JSON View calls
     * switchToJsonView(true); if isJsonView then returns true, JSON is checked and tree and table
     * are unchecked.
     */
    private void setViewMode(boolean tree, boolean table, boolean json, DocumentsViewType type) {
        DocsPanel docs = appWindow.getDocs(activeTabSupplier.get());
        if (docs != null) {
            applyViewType(docs, type);
            if (isViewModeActive(docs, type)) {
                this.treeViewItem.setSelection(tree);
                this.tableViewItem.setSelection(table);
                this.jsonViewItem.setSelection(json);
            }
        }
    }

    /**
     * Maps the type to the matching panel query; an unlisted type counts as inactive.
     */
    private boolean isViewModeActive(DocsPanel docs, DocumentsViewType type) {
        if (type.equals(DocumentsViewType.JSON)) {
            return docs.isJsonView();
        } else if (type.equals(DocumentsViewType.TABLE)) {
            return docs.isTableView();
        } else if  (type.equals(DocumentsViewType.TREE)) {
            return docs.isTreeView();
        } else {
            return false;
        }
    }

    /**
     * Enables or disables the three mode items together through SwtUtils.setEnabled.
     */
    public void setViewModeItemsEnabled(final boolean enabled) {
        SwtUtils.setEnabled(this.treeViewItem, enabled);
        SwtUtils.setEnabled(this.tableViewItem, enabled);
        SwtUtils.setEnabled(this.jsonViewItem, enabled);
    }

    public void setRefreshViewEnabled(final boolean enabled) {
        SwtUtils.setEnabled(this.refreshViewItem, enabled);
    }

    /**
     * The split items follow their own flag, so a caller can allow navigation while keeping
     * splitting off.
     */
    public void setTabNavigationEnabled(final boolean enabled, final boolean enableSplitItems) {
        SwtUtils.setEnabled(this.closeTabItem, enabled);
        SwtUtils.setEnabled(this.closeTabNoPromptItem, enabled);
        SwtUtils.setEnabled(this.previousTabItem, enabled);
        SwtUtils.setEnabled(this.nextTabItem, enabled);
        SwtUtils.setEnabled(this.splitHorizontalItem, enableSplitItems);
        SwtUtils.setEnabled(this.splitVerticalItem, enableSplitItems);
    }
    
    /**
     * Same four navigation items, with both split items always disabled.
     */
    public void setTabNavigationEnabledWithoutSplit(final boolean enabled) {
        SwtUtils.setEnabled(this.closeTabItem, enabled);
        SwtUtils.setEnabled(this.closeTabNoPromptItem, enabled);
        SwtUtils.setEnabled(this.previousTabItem, enabled);
        SwtUtils.setEnabled(this.nextTabItem, enabled);
        SwtUtils.setEnabled(this.splitHorizontalItem, false);
        SwtUtils.setEnabled(this.splitVerticalItem, false);
    }

    /**
     * Through SwtUtils.setEnabled, like the other setters; the field is null when the history
     * feature is unavailable.
     */
    public void setHistoryEnabled(boolean enabled) {
        SwtUtils.setEnabled(historyManagerItem, enabled);
    }
}
