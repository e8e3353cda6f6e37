/*
 * Refreshes a GridFS menu each time it opens. It derives edit options from the connection tree's
 * selection and history, reads the active GridFS tab's tool state, then enables, relabels and
 * key-binds each item held by menuItems. The view supplies the app window, the tab folder through
 * fileSupplier and a Boolean through extraSupplier. When the menu hides, it is handed to
 * MenuItems.restoreItems.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.gridfs.GridFsTab;
import t3.eldanex.gui.gridfs.GridFsToolState;
import app.utils.DocumentMessages;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;

class ContextMenuListener extends MenuAdapter {
  
    final GridFsItems menuItems;
    final Menu menu;
    final GridFsMenu view;
    
    ContextMenuListener(
        final GridFsMenu view,
        final GridFsItems menuItems,
        Menu menu
    ) {
        this.view = view;
        this.menuItems = menuItems;
        this.menu = menu;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.MenuAdapter#menuShown(org.eclipse.swt.events.MenuEvent)
     */
    @Override
    public void menuShown(MenuEvent me) {
        // The edit state is built from the tree's selected data wrapped as a Selection, plus the
        // tree history; its flags gate the open, copy and drop items, and option19 drives the
        // plural labels.
        OpenConnectionsTreeView treeView = view.appWindow.getTreeView();
        ConnectionOptions o = treeView.getConnectionModel().getCollectionStates().buildEditState(
            Selection.of( treeView.getSelectedData() ),
            treeView.getHistory()
        );

        GridFsTab activeTab = view.appWindow.getTabOf(
            (TabFolderManager) view.fileSupplier.get(), GridFsTab.class );
        // With no GridFS tab active in the supplied folder, a newly constructed GridFsToolState is
        // used, so the six file items take its default flags.
        GridFsToolState toolState = new GridFsToolState();
        if (activeTab != null) {
            toolState = activeTab.getToolState();
        }
        // Open needs both option04 and GridFS support on the tree view; either one false disables
        // it.
        SwtUtils.setEnabled(
            menuItems.getOpenItem(),
            o.option04 && view.appWindow.getTreeView().isGridFsSupported() );

        // Each file item pairs an enabled flag from toolState with a KeyBindings.bind to its
        // MenuAction, redone on every show.
        SwtUtils.setEnabled(
            menuItems.getViewFileItem(),
            toolState.viewFileEnabled );
        KeyBindings.bind(
            menuItems.getViewFileItem(),
            MenuAction.MAIN_MENU_GRIDFS_VIEW_FILE );

        SwtUtils.setEnabled(
            menuItems.getRenameFileItem(),
            toolState.renameFileEnabled );
        KeyBindings.bind(
            menuItems.getRenameFileItem(),
            MenuAction.MAIN_MENU_GRIDFS_RENAME_FILE );

        SwtUtils.setEnabled(
            menuItems.getEditMetaDataItem(),
            toolState.editMetaDataEnabled );
        KeyBindings.bind(
            menuItems.getEditMetaDataItem(),
            MenuAction.MAIN_MENU_GRIDFS_EDIT_META_DATA );

        SwtUtils.setEnabled(
            menuItems.getSaveFileItem(),
            toolState.saveFileEnabled );
        KeyBindings.bind(
            menuItems.getSaveFileItem(),
            MenuAction.MAIN_MENU_GRIDFS_SAVE_FILE );

        SwtUtils.setEnabled(
            menuItems.getRemoveFileItem(),
            toolState.removeFileEnabled );
        KeyBindings.bind(
            menuItems.getRemoveFileItem(),
            MenuAction.MAIN_MENU_GRIDFS_REMOVE_FILE );

        SwtUtils.setEnabled(
            menuItems.getAddFileItem(),
            toolState.addFileEnabled );
        KeyBindings.bind(
            menuItems.getAddFileItem(),
            MenuAction.MAIN_MENU_GRIDFS_ADD_FILE );
        // Copy and drop share this gate: the supplied Boolean and GridFS support must both hold,
        // and each item then adds its own flag, option11 for copy and option40 for drop.
        boolean available = ((Boolean) view.extraSupplier.get()).booleanValue()
            && treeView.isGridFsSupported();
        // The label is "Cop&y " plus the word Bucket as DocumentMessages.pluralize forms it for
        // option19; the ampersand marks y as the SWT mnemonic.
        SwtUtils.setText( menuItems.getCopyItem(),
            "Cop&y " + DocumentMessages.pluralize( "Bucket", o.option19 ) );
        SwtUtils.setEnabled( menuItems.getCopyItem(), available && o.option11 );
        KeyBindings.bind(
            menuItems.getCopyItem(),
            MenuAction.MAIN_MENU_GRIDFS_COPY );

        SwtUtils.setText( menuItems.getDropItem(),
            "&Drop " + DocumentMessages.pluralize( "Bucket", o.option19 ) );
        SwtUtils.setEnabled( menuItems.getDropItem(), available && o.option40 );
        KeyBindings.bind(
            menuItems.getDropItem(),
            MenuAction.MAIN_MENU_GRIDFS_DROP );
    }
    
    /**
     * Runs on every hide; menuShown recomputes each item's state, label and binding on the next
     * show.
     */
    @Override
    public void menuHidden(MenuEvent e) {
        MenuItems.restoreItems( menu );
    }
    
}
