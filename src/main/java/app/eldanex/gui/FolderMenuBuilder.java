/*
 * Fills the context menus of four kinds of folder in the connection tree: collections, views,
 * GridFS buckets, and a fourth that offers only paste, export and import of collections. Each
 * create method turns the current selection into ConnectionOptions through its own method of the
 * collection folder states, passing the view's history. It then appends, in a fixed order, the
 * items whose flags are set. All four menus end with the same tail from addCommonItems, and Paste
 * always goes through the main menu builder.
 */
package app.eldanex.gui;

import static app.eldanex.gui.MenuHelper.addCopyItem;
import static app.eldanex.gui.MenuHelper.addRefreshItem;
import static app.eldanex.gui.MenuHelper.addTrailingSeparator;
import static app.eldanex.gui.MenuHelper.createActionItem;
import static app.eldanex.gui.MenuHelper.createEnabledActionItem;
import static app.eldanex.gui.MenuHelper.createEnabledPlainItem;
import static app.eldanex.gui.MenuHelper.createPlainItem;
import static app.utils.PermissionChecker.isAllowed;
import static t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY;
import static t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_COPY;

import org.eclipse.swt.widgets.Menu;

import app.utils.Feature;

final class FolderMenuBuilder
{
    private final OpenConnectionsTreeView controller;
    private final AppWindow appWindow;
    private final ServiceLocator menuProvider;
    private final MainMenuBuilder menuBuilder;
    /**
     * Used only by the Add Collection item, as the argument to createCollection.
     */
    private final String name;

    FolderMenuBuilder(OpenConnectionsTreeView controller,
                            AppWindow win,
                            ServiceLocator menuProvider,
                            MainMenuBuilder mmb,
                            String name)
    {
        this.controller = controller;
        this.appWindow = win;
        this.menuProvider = menuProvider;
        this.menuBuilder = mmb;
        this.name = name;
    }

    /**
     * Items come in three blocks: the collection items, then the SQL migration menu from the main
     * menu builder, then the shared tail.
     */
    void createCollectionMenu(Menu mnuEdit)
    {
        Selection selection = Selection.of(controller.getSelectedData());
        ConnectionOptions options = menuProvider.getCollectionFolderStates().forStandardTab(selection, controller.history);

        addCollectionItems(mnuEdit, options);

        menuBuilder.addSqlMigrationMenu(mnuEdit, options, true, false);

        addCommonItems(mnuEdit, options);
    }

    private void addCollectionItems(Menu mnuEdit, ConnectionOptions options)
    {
        if (options.option20)
        {
            // The lambda fetches the tree helper when the item is chosen, unlike the method
            // reference used for Add Bucket.
            createEnabledActionItem(mnuEdit, "&Add Collection...", true,
                () -> appWindow.getTreeHelper().createCollection(name));
        }

        if (options.option11)
        {
            addCopyItem(mnuEdit, new ConfiguredMenuItem("&Copy Collections",
                MAIN_MENU_COLLECTION_COPY, true,
                controller.dragHandler::copyCollections));
        }
        // Paste is not gated here; the same options are handed to the main menu builder along with
        // it.
        menuBuilder.addPasteItem(mnuEdit, options);

        if (options.option10)
        {
            createPlainItem(mnuEdit, "&Export Collections...", controller::refresh);
        }

        if (options.option09)
        {
            createEnabledPlainItem(mnuEdit, "&Import Collections...", true,
                controller::reloadWindow);
        }
    }

    /**
     * Three optional groups follow in order, IntelliShell then server info then Refresh, and each
     * is preceded by addTrailingSeparator. For example, with option03 and option06 set and
     * option02 clear, the menu ends with a separator call, IntelliShell, another separator call,
     * then Refresh.
     */
    private void addCommonItems(Menu mnuEdit, ConnectionOptions options)
    {
        if (options.option03)
        {
            addTrailingSeparator(mnuEdit);
            menuBuilder.createIntelliShellItem(mnuEdit, "Open Inte&lliShell");
        }

        if (options.option02)
        {
            addTrailingSeparator(mnuEdit);
            menuBuilder.addServerInfoMenu(mnuEdit);
        }

        if (options.option06)
        {
            addTrailingSeparator(mnuEdit);
            addRefreshItem(mnuEdit, controller::refreshSelectedNode);
        }
    }

    /**
     * Add View is gated by option23 rather than option20 and goes through the aggregation editor
     * item; unlike the collection menu, this menu has no Import item.
     */
    void createViewMenu(Menu mnuEdit)
    {
        Selection selection = Selection.of(controller.getSelectedData());
        ConnectionOptions options = menuProvider.getCollectionFolderStates().forTableTab(selection, controller.history);

        if (options.option23)
        {
            menuBuilder.addAggregationEditorItem(mnuEdit, "&Add View...", true);
        }

        if (options.option11)
        {
            addCopyItem(mnuEdit, new ConfiguredMenuItem("&Copy Views",
                MAIN_MENU_COLLECTION_COPY, true,
                controller.dragHandler::copyViews));
        }
        menuBuilder.addPasteItem(mnuEdit, options);

        if (options.option10)
        {
            createPlainItem(mnuEdit, "&Export Views...", controller::refresh);
        }

        addCommonItems(mnuEdit, options);
    }

    void createBucketMenu(Menu mnuEdit)
    {
        Selection selection = Selection.of(controller.getSelectedData());
        ConnectionOptions options = menuProvider.getCollectionFolderStates().forQueryTab(selection, controller.history);

        // Add Bucket needs both option20 and the bucket management permission.
        if (options.option20 && isAllowed(Feature.GRIDFS_BUCKET_MANAGEMENT))
        {
            // The method reference evaluates getTreeHelper() while the menu is being built, so the
            // helper returned at that moment is the one that receives the call.
            createActionItem(mnuEdit, "&Add Bucket...",
                appWindow.getTreeHelper()::addBucket);
        }

        if (options.option11)
        {
            addCopyItem(mnuEdit, new ConfiguredMenuItem("&Copy Bucket(s)",
                MAIN_MENU_GRIDFS_COPY, true, controller.dragHandler::copyBuckets));
        }
        menuBuilder.addPasteItem(mnuEdit, options);

        if (options.option10)
        {
            createPlainItem(mnuEdit, "&Export Buckets...", controller::refresh);
        }

        addCommonItems(mnuEdit, options);
    }

    /**
     * This menu has no Add or Copy item, so it starts with Paste.
     */
    void createCollectionExportMenu(Menu mnuEdit)
    {
        Selection selection = Selection.of(controller.getSelectedData());
        ConnectionOptions options = menuProvider.getCollectionFolderStates().forImportTab(selection, controller.history);

        menuBuilder.addPasteItem(mnuEdit, options);

        if (options.option10)
        {
            createPlainItem(mnuEdit, "&Export Collections...", controller::refresh);
        }

        if (options.option09)
        {
            createEnabledPlainItem(mnuEdit, "&Import Collections...", true,
                controller::reloadWindow);
        }

        addCommonItems(mnuEdit, options);
    }
}
