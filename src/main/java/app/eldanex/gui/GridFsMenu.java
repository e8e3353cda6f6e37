/*
 * Adds a GridFS submenu to a context menu and fills it with items, each created through
 * MenuItems.createItemIfAllowed under a feature. When chosen, a file action reads the current
 * TabFolderManager from fileSupplier, finds its GridFsTab through appWindow and calls the matching
 * tab method; it does nothing when no such tab exists. The bucket actions work on the connection
 * tree's selection. A ContextMenuListener receives the built items together with the submenu.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.gridfs.GridFsTab;
import app.utils.Feature;
import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.tabs.TabFolderManager;

public class GridFsMenu {

    final AppWindow appWindow;
    private final Menu contextMenu;
    /**
     * Read each time a file action runs; its value must be a TabFolderManager, or the cast fails.
     */
    final Supplier fileSupplier;
    final Supplier extraSupplier;

    public GridFsMenu(final AppWindow appWindow, final Menu contextMenu,
                      final Supplier fileSupplier, final Supplier extraSupplier) {
        this.appWindow = appWindow;
        this.contextMenu = contextMenu;
        this.fileSupplier = fileSupplier;
        this.extraSupplier = extraSupplier;
    }

    void populate() {
        final Menu gridFsMenu = MenuItems.createSubmenu(contextMenu, "&GridFS");
        final GridFsItems items = buildItems(gridFsMenu);
        gridFsMenu.addMenuListener(new ContextMenuListener(this, items, gridFsMenu));
    }

    @NotNull
    private GridFsItems buildItems(final Menu gridFsMenu) {
        final ActionMenuItem openGridFsTab = MenuItems.createItemIfAllowed(gridFsMenu, "Open &GridFS View", Feature.GRIDFS_TAB,
                () -> {
                    // The GridFS tab of the bucket selected in the connection tree.
                    if (appWindow.getTreeView().getFirstSelected() instanceof t3.utils.connlist.InfoLabelItem bucket) {
                        appWindow.getTreeHelper().openGridFsTab(bucket.getConnection(), bucket.getDatabaseName(),
                                bucket.getName());
                    }
                });

        // Separators split the menu into four groups: opening the tab, file actions on the current
        // tab, adding files, and bucket commands.
        MenuHelper.addTrailingSeparator(gridFsMenu);

        final ActionMenuItem viewFile = MenuItems.createItemIfAllowed(gridFsMenu, "&View File", Feature.GRIDFS_TAB,
                () -> viewFile((TabFolderManager) fileSupplier.get()));
        final ActionMenuItem renameFile = MenuItems.createItemIfAllowed(gridFsMenu, "Re&name File...", Feature.GRIDFS_TAB,
                () -> renameFile((TabFolderManager) fileSupplier.get()));
        final ActionMenuItem editMetadata = MenuItems.createItemIfAllowed(gridFsMenu, "Edit &Metadata...", Feature.GRIDFS_TAB,
                () -> editMetadata((TabFolderManager) fileSupplier.get()));
        final ActionMenuItem saveToDisk = MenuItems.createItemIfAllowed(gridFsMenu, "&Save To Disk...", Feature.GRIDFS_TAB,
                () -> saveToDisk((TabFolderManager) fileSupplier.get()));
        final ActionMenuItem removeFiles = MenuItems.createItemIfAllowed(gridFsMenu, "Re&move File(s)", Feature.GRIDFS_TAB,
                () -> removeFiles((TabFolderManager) fileSupplier.get()));

        MenuHelper.addTrailingSeparator(gridFsMenu);

        final ActionMenuItem addFiles = MenuItems.createItemIfAllowed(gridFsMenu, "&Add File(s)...", Feature.GRIDFS_TAB,
                () -> addFiles((TabFolderManager) fileSupplier.get()));

        MenuHelper.addTrailingSeparator(gridFsMenu);

        // Copy and drop are gated by their own features rather than GRIDFS_TAB; drop is handed the
        // tree helper's dropBuckets as a method reference.
        final ActionMenuItem copyBucket = MenuItems.createItemIfAllowed(gridFsMenu, "Cop&y Bucket",
                Feature.COPY_CONNECTION_TREE_ITEMS,
                () -> appWindow.getTreeView().selectionHandler.copySelection());
        final ActionMenuItem dropBucket = MenuItems.createItemIfAllowed(gridFsMenu, "&Drop Bucket",
                Feature.GRIDFS_BUCKET_MANAGEMENT,
                appWindow.getTreeHelper()::dropBuckets);
        return new GridFsItems(openGridFsTab, viewFile, renameFile, editMetadata, saveToDisk,
                removeFiles, addFiles, copyBucket, dropBucket);
    }

    /**
     * Each of the six file actions resolves the GridFsTab that owns the given node and does
     * nothing when getTabOf returns null.
     */
    private void addFiles(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.addFiles();
        }
    }

    private void removeFiles(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.removeFiles();
        }
    }

    private void saveToDisk(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.saveToDisk();
        }
    }

    private void editMetadata(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.editMetadata();
        }
    }

    private void renameFile(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.renameFile();
        }
    }

    private void viewFile(final TabFolderManager node) {
        final GridFsTab tab = appWindow.getTabOf(node, GridFsTab.class);
        if (tab != null) {
            tab.viewFile();
        }
    }
}
