/*
 * Fills collection-related menus with items, each added only when its ConnectionOptions flag is
 * set. buildCollectionMenu, buildContextMenu and buildToolsMenu are separate entry points that
 * append to a Menu the caller supplies. Most items delegate to the tree view, the AppWindow tree
 * helper or the shared MainMenuBuilder. Feature-gated items go through MenuHelper with the stored
 * accelerator. Items appear in the order of the if blocks, and separators follow particular groups
 * only.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import t3.tasks.ui.TaskType;
import app.utils.DocumentMessages;
import app.utils.Feature;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.actions.MenuAction;
import t3.utils.logging.TelemetryReporter;

final class CollectionMenuBuilder {
    private final OpenConnectionsTreeView workspace;
    /**
     * appWindow and sourceLabel are package-visible, unlike the other fields, so listeners
     * constructed with this builder can reach them.
     */
    final AppWindow appWindow;
    private final MainMenuBuilder menuActions;
    final String sourceLabel;
    private final String accelerator;

    CollectionMenuBuilder(OpenConnectionsTreeView workspace, AppWindow appWindow, MainMenuBuilder menuActions, String sourceLabel, String accelerator) {
        this.workspace = workspace;
        this.appWindow = appWindow;
        this.menuActions = menuActions;
        this.sourceLabel = sourceLabel;
        this.accelerator = accelerator;
    }

    void buildCollectionMenu(Menu menu, ConnectionOptions opts) {
        // Any item in the group sets this, so the trailing separator is added only when at least
        // one item was written; with every flag off the menu gets nothing.
        boolean groupStarted = false;

        if (opts.option10) {
            groupStarted = true;
            // The export, copy, clear and drop labels pass option19 to DocumentMessages.pluralize
            // to choose the Collection wording.
            String label = DocumentMessages.pluralize("Collection", opts.option19);
            MenuHelper.createPlainItem(menu, "&Export " + label + "...", workspace::refresh);
        }

        if (opts.option09) {
            groupStarted = true;
            MenuHelper.createEnabledPlainItem(menu, "&Import Data...", true, workspace::reloadWindow);
        }

        if (opts.option11) {
            groupStarted = true;
            String label = DocumentMessages.pluralize("Collection", opts.option19);
            ConfiguredMenuItem copyAction = new ConfiguredMenuItem("&Copy " + label, MenuAction.MAIN_MENU_COLLECTION_COPY, true, workspace.selectionHandler::copySelection);
            MenuHelper.addCopyItem(menu, copyAction);
        }

        if (opts.option16) {
            groupStarted = true;
            menuActions.addCopyNameItem(menu, opts);
        }

        if (opts.option13) {
            groupStarted = true;
            // The paste label comes from the history's toString, and the item is enabled only
            // while the history is not empty.
            String label = workspace.history.toString();
            ConfiguredMenuItem pasteAction = new ConfiguredMenuItem("&Paste " + label, MenuAction.MAIN_MENU_DATABASE_PASTE_COLLECTIONS, !workspace.history.isEmpty(), workspace::updateMenus);
            MenuHelper.addCopyItem(menu, pasteAction);
        }

        if (groupStarted) MenuHelper.addTrailingSeparator(menu);
    }

    /**
     * Always ends with a separator, even when no gated item was added.
     */
    void buildContextMenu(Menu menu, ConnectionOptions opts) {
        menuActions.addSqlMigrationMenu(menu, opts, false, true);
        addCollectionEditItems(menu, opts);
        addIndexItems(menu, opts);
        MenuHelper.addTrailingSeparator(menu);
    }

    private void addCollectionEditItems(Menu menu, ConnectionOptions opts) {
        if (opts.option44) {
            menuActions.addExtraItems(menu, opts, false, true);
        }

        if (opts.option38) {
            MenuHelper.createActionItem(menu, "Rena&me Collection...", appWindow.getTreeHelper()::renameCollection);
        }

        if (opts.option39) {
            addDuplicateItem(menu);
        }

        if (opts.option17) {
            String label = DocumentMessages.pluralize("Collection", opts.option19);
            MenuHelper.addConfiguredItem(menu, new ConfiguredMenuItem(
                    "C&lear " + label, MenuAction.MAIN_MENU_COLLECTION_CLEAR, true, appWindow.getTreeHelper()::clearCollection));
        }

        if (opts.option40) {
            String label = DocumentMessages.pluralize("Collection", opts.option19);
            MenuHelper.addConfiguredItem(menu, new ConfiguredMenuItem(
                    "D&rop " + label, MenuAction.MAIN_MENU_COLLECTION_DROP, true, appWindow.getTreeHelper()::dropCollection));
            // Only the drop item closes the edit group with a separator; without option40 the
            // index items follow directly.
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    private void addIndexItems(Menu menu, ConnectionOptions opts) {
        if (opts.option21) {
            MenuHelper.createActionItem(menu, "Add Inde&x...", appWindow.getTreeHelper()::addIndex);
        }

        if (opts.option37) {
            addValidatorItem(menu);
        }

        if (opts.option23) {
            menuActions.addAggregationEditorItem(menu, "Add Vie&w Here...", true);
        }
    }

    /**
     * Built directly as an ActionMenuItem rather than through MenuHelper, so the selection
     * listener can be constructed with this builder.
     */
    private void addDuplicateItem(Menu menu) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText("D&uplicate Collection");
        item.reserveImageSpace();
        item.addSelectionListener(new ShowPanelListener(this));
    }

    private void addValidatorItem(Menu menu) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText("Add / Edit &Validator...");
        item.reserveImageSpace();
        item.addSelectionListener(new OpenValidatorAction(this));
    }

    /**
     * Schema items come before profiler items. Each group adds its separator only when its last
     * flag, option29 or option02, is set.
     */
    void buildToolsMenu(Menu menu, ConnectionOptions opts) {
        addSchemaItems(menu, opts);
        addProfilerItems(menu, opts);
    }

    private void addSchemaItems(Menu menu, ConnectionOptions opts) {
        if (opts.option14) {
            menuActions.addMaskItem(menu, opts, "Collection");
        }

        if (opts.option30) {
            // Feature items carry a Feature, an icon key and a label, and are created with the
            // accelerator given at construction.
            FeatureMenuItem feature = new FeatureMenuItem(Feature.SCHEMA_EXPLORER, IconKey.SchemaExplorer, "&Analyze Schema...", null, () -> appWindow.getEventHub().openSchemaExplorer());
            MenuHelper.createFeatureItem(menu, feature, accelerator);
        }

        if (opts.option31) {
            FeatureMenuItem feature = new FeatureMenuItem(Feature.RESCHEMA, IconKey.Reschema, "Reschema...", null, () -> appWindow.runOperationOnActive(TaskType.RESCHEMA));
            MenuHelper.createFeatureItem(menu, feature, accelerator);
        }

        if (opts.option29) {
            FeatureMenuItem feature = new FeatureMenuItem(Feature.COMPARE_AND_SYNC, IconKey.DCS, "Co&mpare To...", null, () -> appWindow.getEventHub().openCompareAndSync());
            MenuHelper.createFeatureItem(menu, feature, accelerator);
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    private void addProfilerItems(Menu menu, ConnectionOptions opts) {
        if (opts.option27) {
            menuActions.addQueryProfilerItem(menu, () -> TelemetryReporter.INSTANCE.logQueryProfilerFromConnectionTreeCollection());
        }

        if (opts.option01) {
            // These two items are created inside runIfFeatureAvailable, so they appear only when
            // the option flag is set and the feature check lets the callback run.
            MenuHelper.runIfFeatureAvailable(Feature.CURRENT_OPERATIONS,
                    () -> MenuHelper.createEnabledActionItem(menu, "Current &Operations", true, workspace.dropHandler::openSelectedTab));
        }

        if (opts.option28) {
            MenuHelper.runIfFeatureAvailable(Feature.COLLECTION_STATISTICS,
                    () -> MenuHelper.createActionItem(menu, "Collection S&tatistics", appWindow::openCollectionStats));
        }

        if (opts.option02) {
            menuActions.addServerInfoMenu(menu);
            MenuHelper.addTrailingSeparator(menu);
        }
    }
}
