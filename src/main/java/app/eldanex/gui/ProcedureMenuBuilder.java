/*
 * Builds the tree's context menu for the current selection. buildMenu asks the controller's
 * collection-state builder for one ConnectionOptions snapshot of the tree's selected data. It then
 * adds items in fixed groups (stored functions, create, action, schema, view-specific, refresh),
 * each gated by a flag of that snapshot. Item actions call back into the tree view and its filter,
 * selection and drop handlers, the window's tree helper and event hub, or are left to the
 * MainMenuBuilder, which adds shared items itself. The builder holds only references and caches
 * nothing between calls.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

/**
 * Fills the tree context menu from the flags computed by
 * {@link MenuStateBuilder#buildImportState(Selection)}.
 */
final class ProcedureMenuBuilder {

    /**
     * Source of the selection and of most item actions: its filter, selection and drop handlers
     * and its refresh methods.
     */
    private final OpenConnectionsTreeView tree;
    private final AppWindow appWindow;
    /**
     * Used only for getCollectionStates, which turns the selection into the option flags.
     */
    private final ServiceLocator controller;
    /**
     * Adds the items shared with the main menu, such as the collection, IntelliShell, SQL,
     * aggregation, copy-name and server info items.
     */
    private final MainMenuBuilder col;
    /**
     * Passed to every feature item this class creates, in both buildMenu and addActionItems.
     */
    private final String docuHelpURL;

    /**
     * Only stores references; no menu exists until buildMenu is called.
     */
    ProcedureMenuBuilder(final OpenConnectionsTreeView tree,
                  final AppWindow appWindow,
                  final ServiceLocator controller,
                  final MainMenuBuilder col,
                  final String docuHelpURL) {
        this.tree = tree;
        this.appWindow = appWindow;
        this.controller = controller;
        this.col = col;
        this.docuHelpURL = docuHelpURL;
    }

    /* ============================================================ */
    /*  Public API                                                   */
    /* ============================================================ */

    /**
     * Builds the complete context menu; each group of conditional items
     * is added only where its flag is set.
     */
    void buildMenu(final Menu m) {
        // The flags are computed afresh on each call from the tree's current selection, and every
        // group below reads this same snapshot. A menu built earlier does not follow later
        // selection changes.
        final var s = controller.getCollectionStates()
                .buildImportState(Selection.of(tree.getSelectedData()));

        // When option41 holds, the stored-functions item comes first, answers Enter, is marked as
        // the menu's default item and is followed by a separator.
        if (s.option41) {
            final var si = MenuHelper.createPlainItem(m,
                    "Add / Edit Stored &Functions",
                    tree::getSelectionDetails);
            si.setAccelerator(SWT.CR);
            m.setDefaultItem(si);
            MenuHelper.addTrailingSeparator(m);
        }

        // ---- CREATE items ----
        MenuHelper.addMatchingItems(m, s, List.of(
            MenuContribution.of((final ConnectionOptions o) -> o.option33,
                    (final Menu target, final ConnectionOptions o) ->
                        col.addCollectionItems(target)),
            MenuContribution.of((final ConnectionOptions o) -> o.option03,
                    (final Menu target, final ConnectionOptions o) ->
                        col.addIntelliShellItem(target)),
            MenuContribution.of((final ConnectionOptions o) -> o.option04,
                    (final Menu target, final ConnectionOptions o) ->
                        col.addOpenSqlItem(target)),
            MenuContribution.of((final ConnectionOptions o) -> o.option35,
                    (final Menu target, final ConnectionOptions o) ->
                        col.addAggregationItem(target)),
            MenuContribution.of((final ConnectionOptions o) -> o.option36,
  							(final Menu target, final ConnectionOptions o) ->
                            MenuHelper.createFeatureItem(
  								     target, new FeatureMenuItem(app.utils.Feature.MAP_REDUCE,
  									t3.utils.gui.icons.IconKey.MapReduceColor,
  									"Open &Map-Reduce",
  									t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE,
  									tree.getFilterHandler()::openMapReduce),
                                            docuHelpURL)),
            MenuContribution.of((final ConnectionOptions o) -> o.option43,
                    (final Menu target, final ConnectionOptions o) -> {
                        MenuHelper.createFeatureItem(
                                target, new FeatureMenuItem(app.utils.Feature.VALUE_SEARCH,
                                t3.utils.gui.icons.IconKey.Search,
                                "Search in...",
                                t3.utils.actions.MenuAction.MAIN_MENU_FILE_OPEN_VALUESEARCH,
                                tree.getFilterHandler()::openSearchDialog),
                                docuHelpURL);
                        // The separator is added inside this contribution's action, so it follows
                        // the search item only when option43 holds.
                        MenuHelper.addTrailingSeparator(target);
                    })));

        // ---- ACTION items ----
        MenuHelper.addMatchingItems(m, s, List.of(
            MenuContribution.of((final ConnectionOptions o) -> o.option10,
                    (final Menu target, final ConnectionOptions o) ->
                        MenuHelper.createPlainItem(target,
                                "&Export " + app.utils.DocumentMessages.pluralize("Collection",
                                        o.option19) + "...",
                                tree::refresh)),
            MenuContribution.of((final ConnectionOptions o) -> o.option09,
                    (final Menu target, final ConnectionOptions o) ->
                        MenuHelper.createEnabledPlainItem(target,
                                "&Import Data...", true, tree::reloadWindow)),
            MenuContribution.of((final ConnectionOptions o) -> o.option11,
                    (final Menu target, final ConnectionOptions o) ->
                        MenuHelper.addCopyItem(target, new ConfiguredMenuItem(
                                "&Copy " + app.utils.DocumentMessages.pluralize("Collection", o.option19),
                                t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, true,
                                tree.selectionHandler::copySelection))),
            MenuContribution.of((final ConnectionOptions o) -> o.option16,
                    (final Menu target, final ConnectionOptions o) -> {
                        // Copy name is the last action contribution and closes the group with its
                        // own separator; when option16 is false, nothing separates this group from
                        // the schema items.
                        col.addCopyNameItem(target, o);
                        MenuHelper.addTrailingSeparator(target);
                    })));

        // ---- SCHEMA ACTION items ----
        if (s.option21) {
            // Add Index runs the window's tree helper rather than a method of the tree view.
            MenuHelper.createActionItem(m,
                    "Add Inde&x...",
                    appWindow.getTreeHelper()
                            ::addIndex);
        }
        if (s.option23) {
            col.addAggregationEditorItem(m,
                    "Add Vie&w Here...", true);
        }
        // This separator is added whatever option21 and option23 say, and it closes the schema
        // group before the view-specific items.
        MenuHelper.addTrailingSeparator(m);

        // ----- view-specific items -----
        addActionItems(m, s);

        // When allowed, Refresh is the last item, placed after everything addActionItems adds.
        if (s.option07) {
            MenuHelper.addRefreshItem(m, tree::refreshSelectedNode);
        }
    }

    /* ============================================================ */
    /*  Private helpers                                              */
    /* ============================================================ */

    private void addActionItems(final Menu m, final ConnectionOptions sop) {
        // The schema explorer and compare items pass null as their MenuAction and open their tabs
        // through the window's event hub.
        if (sop.option30) {
            MenuHelper.createFeatureItem(m,
                    new FeatureMenuItem(app.utils.Feature.SCHEMA_EXPLORER,
                    t3.utils.gui.icons.IconKey.SchemaExplorer,
                    "&Analyze Schema...",
                    null, () -> appWindow.getEventHub().openSchemaExplorer()),
                    docuHelpURL);
        }

        if (sop.option29) {
            MenuHelper.createFeatureItem(m,
                    new FeatureMenuItem(app.utils.Feature.COMPARE_AND_SYNC,
                    t3.utils.gui.icons.IconKey.DCS,
                    "Co&mpare To...",
                    null, () -> appWindow.getEventHub().openCompareAndSync()),
                    docuHelpURL);
            // Only the compare branch adds a separator, so the schema item alone gets no separator
            // after it.
            MenuHelper.addTrailingSeparator(m);
        }

        // Current operations and collection statistics are gated by their flag and are also
        // wrapped in runIfFeatureAvailable with their own feature.
        if (sop.option01) {
            MenuHelper.runIfFeatureAvailable(
                    app.utils.Feature.CURRENT_OPERATIONS,
                    () -> MenuHelper.createEnabledActionItem(m,
                            "Current &Operations",
                            true, tree.dropHandler::openSelectedTab));
        }

        if (sop.option28) {
            MenuHelper.runIfFeatureAvailable(
                    app.utils.Feature.COLLECTION_STATISTICS,
                    () -> MenuHelper.createActionItem(m,
								"Collection S&tatistics",
								appWindow::openCollectionStats));
        }

        // The server info items come from the main menu builder; the separator sits inside this
        // branch, so it is added only with option02.
        if (sop.option02) {
            col.addServerInfoMenu(m);
            MenuHelper.addTrailingSeparator(m);
        }
    }
}
