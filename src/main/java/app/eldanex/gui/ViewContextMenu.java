/*
 * Builds the right-click menu for view nodes in the connections tree. buildMenu derives one
 * ConnectionOptions from the current selection through the selector, and each option flag decides
 * whether a group of items is added. The groups come in order: open, export and copy, SQL
 * migration, extra items, edit, analysis and operations. Most items hand their work to
 * MainMenuBuilder, the tree view's handlers or AppWindow, and a separator follows several groups.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import t3.tasks.ui.TaskType;
import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.ViewType;

/**
 * Context menu for view nodes.
 */
final class ViewContextMenu {

    final OpenConnectionsTreeView tab;
    final AppWindow appWindow;
    private final ServiceLocator selector;
    private final MainMenuBuilder menuActions;
    private final String title;

    ViewContextMenu(OpenConnectionsTreeView tab, AppWindow appWindow, ServiceLocator selector,
            MainMenuBuilder menuActions, String title) {
        this.tab = tab;
        this.appWindow = appWindow;
        this.selector = selector;
        this.menuActions = menuActions;
        this.title = title;
    }

    void buildMenu(Menu menu) {
        // The options are computed once and shared by every helper below, so all items reflect the
        // same selection.
        ConnectionOptions options = this.selector.getCollectionStates().buildDocumentState(Selection.of(this.tab.getSelectedData()));

        addOpenItems(menu, options);

        // Only contributions whose predicate is true for the options add items; option19 is passed
        // to pluralize as the count, choosing "View" or its plural.
        MenuHelper.addMatchingItems(menu, options, List.of(
            MenuContribution.when(
                options1 -> options1.option10,
                (menu1, options1) -> MenuHelper.createPlainItem(menu1,
                    "&Export " + DocumentMessages.pluralize("View", options1.option19) + "...",
                    this.tab::refresh)),
            MenuContribution.when(
                options1 -> options1.option11,
                (menu1, options1) -> MenuHelper.addCopyItem(menu1,
                    new ConfiguredMenuItem(
                        "&Copy " + DocumentMessages.pluralize("View", options1.option19),
                        MenuAction.MAIN_MENU_COLLECTION_COPY,
                        true, this.tab.selectionHandler::copySelection))),
            MenuContribution.when(
                options1 -> options1.option16,
                (menu1, options1) -> {
                    this.menuActions.addCopyNameItem(menu1, options1);
                    MenuHelper.addTrailingSeparator(menu1);
                })));

        this.menuActions
                .addSqlMigrationMenu(menu, options, false, true);
        // Extra items are added only when option44 is set.
        if (options.option44) {
            this.menuActions
                    .addExtraItems(menu, options, false, true);
        }
        addEditItems(menu, options);
        addAnalysisItems(menu, options);
        addOperationItems(menu, options);
    }

    private void addOpenItems(Menu menu, ConnectionOptions options) {
        if (options.option33) {
            addOpenTabItems(menu);
        }
        if (options.option03) {
            this.menuActions
                    .addIntelliShellItem(menu);
        }
        if (options.option04) {
            this.menuActions
                    .addOpenSqlItem(menu);
        }
        if (options.option35) {
            addAggregationItems(menu);
        }
    }

    private void addEditItems(Menu menu, ConnectionOptions options) {
        if (options.option34) {
            addEditViewItem(menu);
        }
        if (options.option38) {
            MenuHelper.createActionItem(menu, "Rena&me View...",
                    this.appWindow.getTreeHelper()::renameCollection);
        }
        // The drop label is pluralized from option19, the same way as the export and copy labels.
        if (options.option40) {
            MenuHelper.addConfiguredItem(menu,
                    new ConfiguredMenuItem("D&rop "
                            + DocumentMessages.pluralize("View", options.option19),
                            MenuAction.MAIN_MENU_COLLECTION_DROP, true,
                            this.appWindow.getTreeHelper()::dropCollection));
            MenuHelper.addTrailingSeparator(menu);
        }
        if (options.option23) {
            this.menuActions.addAggregationEditorItem(menu,
                    "Add Vie&w Here...", true);
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    private void addAnalysisItems(Menu menu, ConnectionOptions options) {
        if (options.option14) {
            this.menuActions.addMaskItem(menu, options, "View");
        }
        if (options.option30) {
            MenuHelper.createFeatureItem(menu,
                    new FeatureMenuItem(Feature.SCHEMA_EXPLORER,
                            IconKey.SchemaExplorer, "&Analyze Schema...", null,
                            () -> this.appWindow.getEventHub().openSchemaExplorer()),
                    this.title);
        }
        if (options.option31) {
            MenuHelper.createFeatureItem(menu,
                    new FeatureMenuItem(Feature.RESCHEMA, IconKey.Reschema,
                            "Reschema...", null,
                            () -> this.appWindow.runOperationOnActive(TaskType.RESCHEMA)),
                    this.title);
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    private void addOperationItems(Menu menu, ConnectionOptions options) {
        // Needs both the option and the CURRENT_OPERATIONS feature.
        if (options.option01
                && PermissionChecker.isAvailable(Feature.CURRENT_OPERATIONS)) {
            MenuHelper.createEnabledActionItem(menu,
                    "Current &Operations", true, this.tab.dropHandler::openSelectedTab);
        }
        if (options.option02) {
            this.menuActions.addServerInfoMenu(menu);
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    /**
     * The open item becomes the menu default. Enter is bound to it only when the preferred view
     * type is the collection view, and the custom page size item is added whether or not the open
     * item was created.
     */
    private void addOpenTabItems(Menu menu) {
        ActionMenuItem mi = this.menuActions.createOpenCollectionItem(menu,
                "&Open View Tab", this.tab::openSelectedView);
        if (mi != null) {
            if (AiSettingsChecker.getInstance().getViewType() == ViewType.COLLECTION_VIEW) {
                mi.setAccelerator(SWT.CR);
            }
            menu.setDefaultItem(mi);
        }
        this.menuActions
                .createCustomPageSizeItem(menu,
                        "Open &View With Custom Page Size...", this.tab::openViewTab);
    }

    /**
     * The separator is added only when the aggregation item was created; Enter is bound to it only
     * for the aggregation builder view type.
     */
    private void addAggregationItems(Menu menu) {
        ActionMenuItem mi = this.menuActions.createOpenAggregationItem(menu);
        if (mi != null) {
            if (AiSettingsChecker.getInstance().getViewType() == ViewType.AGGREGATION_BUILDER) {
                mi.setAccelerator(SWT.CR);
            }
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    /**
     * Without the AGGREGATION_EDITOR feature no item is added; otherwise the item's listener
     * receives this menu object.
     */
    private void addEditViewItem(Menu menu) {
        if (!PermissionChecker.isAvailable(Feature.AGGREGATION_EDITOR)) {
            return;
        }

        ActionMenuItem mi = new ActionMenuItem(menu, SWT.NONE);
        mi.reserveImageSpace();
        mi.setText("&Edit View");
        mi.addSelectionListener(new EditViewSelectionListener(this));
    }
}
