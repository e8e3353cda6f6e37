/*
 * Builds the context menu for user, role and function nodes in the open-connections tree. populate
 * makes a table of NodeTypeMenu entries, each tying a node class to a lambda that reads
 * ConnectionOptions flags for the current selection and adds only the MenuContribution items whose
 * predicate holds on those flags. The table is built again on each call, so flags always match the
 * selection at that moment. Shared helpers add the Show item, the server-info view section and the
 * refresh item.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.ActionMenuItem;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.UsersNode;

final class ObjectMenuBuilder {

   private final OpenConnectionsTreeView selection;

   private final AppWindow appWindow;

   /**
    * Supplies the flag sets through getOtherNodeStates.
    */
   private final ServiceLocator menuSource;

   /**
    * Adds the server-info menu in addViewItems.
    */
   private final MainMenuBuilder viewer;

   ObjectMenuBuilder(OpenConnectionsTreeView selection, AppWindow appWindow,
                     ServiceLocator menuSource, MainMenuBuilder viewer ) {
      this.selection = selection;
      this.appWindow = appWindow;
      this.menuSource = menuSource;
      this.viewer = viewer;
   }

   /**
    * Called with the menu to fill and the clicked item. The item's class decides which entry's
    * items appear.
    */
   void populate( Menu parent, ColorableItem selected ) {
      // Each entry asks getOtherNodeStates for flags through its own method: databases for
      // FunctionsNode, collections for ProcedureNode, views for UsersNode, indexes for UserNode,
      // streams for RolesNode, documents for NodeLabelItem. Items appear in list order, so view
      // and refresh sections come last. Folder entries (functions, users, roles) end with both the
      // view and refresh sections, while single-object entries end with the view section only.
      // Manage Users and Manage Roles also need their feature to be enabled in PermissionChecker.
      List<NodeTypeMenu> entries = List.of(
            new NodeTypeMenu(
                  FunctionsNode.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForDatabase(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o->o.canManageFunctions,
                                    (menu, o)->MenuHelper.createPlainItem( menu, "Edit Stored &Functions",
                                          selection::getSelectionDetails) ),
                              MenuContribution.of( o->o.canAdd,
                                    (menu,o)-> MenuHelper.createActionItem( menu, "&Add Stored Function",
                                          selection::getSelectionDetails ) ),
                              MenuContribution.of( this::addViewItems ),
                              MenuContribution.of( this::addExtraItems )
                        ))),
            new NodeTypeMenu(
                  ProcedureNode.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForCollection( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o->o.canEdit,
                                    (menu,o)-> {
                                       // This contribution's predicate already needs canEdit, so
                                       // the label call here always gets false as its second
                                       // argument.
                                       final String label = DocumentMessages.label( "Function", !o.canEdit );
                                       ActionMenuItem item = MenuHelper.createActionItem( menu, "&Edit " + label,
                                             selection::getSelectionDetails );
                                       // Enter is bound to Edit and Edit becomes the menu's
                                       // default item, the same pattern addShowItem uses.
                                       item.setAccelerator(SWT.CR);
                                       menu.setDefaultItem( item );
                                    }),
                              MenuContribution.of( o->o.canRename,
                                    (menu,o)-> MenuHelper.createActionItem( menu, "Re&name Function",
                                          selection.keyHandler::renameFunction ) ),
                              MenuContribution.of( o->o.canRemove,
                                    (menu,o)-> {
                                       // Here canEdit is not checked first, so the label's second
                                       // argument follows the flag and can be true.
                                       final String label = DocumentMessages.label( "Function", !o.canEdit );
                                       MenuHelper.createActionItem( menu, "&Remove " + label + "...",
                                             selection.keyHandler::removeFunctions );
                                    } ),
                              MenuContribution.of( this::addViewItems )
                        ))),
            new NodeTypeMenu(
                  UsersNode.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForView( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o-> o.canShowUsers && PermissionChecker.isEnabled( Feature.USERS_TAB ),
                                    (menu,o)-> MenuHelper.createActionItem( menu, "Manage &Users",
                                          appWindow::openUsersTab ) ),
                              MenuContribution.of( o->o.canAdd,
                                    (menu,o)-> MenuHelper.createActionItem( menu, "&Add User...",
                                          selection.keyHandler::addRolesToUser ) ),
                              MenuContribution.of( this::addViewItems ),
                              MenuContribution.of( this::addExtraItems )
                        ))),
            new NodeTypeMenu(
                  UserNode.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForIndex(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o->o.canShowUsers,
                                    (menu,o)-> addShowItem( menu, "User", o.canEdit ) ),
                              MenuContribution.of( o->o.canEdit,
                                    (menu,o) -> MenuHelper.createActionItem( menu, "&Edit User...",
                                          selection.keyHandler::updateUserRoles ) ),
                              MenuContribution.of( o->o.canRemove,
                                    (menu,o) -> {
                                       // As with the function removal, the drop label depends on
                                       // canEdit while the item itself depends only on canRemove.
                                       final String label = DocumentMessages.label( "User", !o.canEdit );
                                       MenuHelper.createActionItem( menu, "&Drop " + label + "...",
                                             selection.keyHandler::dropUsers );
                                    } ),
                              MenuContribution.of( this::addViewItems )
                        ))),
            new NodeTypeMenu(
                  RolesNode.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForStream( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o -> o.canShowRoles && PermissionChecker.isEnabled( Feature.ROLES_TAB ),
                                    (menu,o)-> MenuHelper.createEnabledActionItem( menu, "&Manage Roles", true,
                                          appWindow::openRolesTab ) ),
                              MenuContribution.of( o->o.canAdd,
                                    (menu,o)-> MenuHelper.createActionItem( menu, "&Add Role...",
                                          appWindow::openRolesTab ) ),
                              MenuContribution.of( this::addViewItems ),
                              MenuContribution.of( this::addExtraItems )
                        ))),
            new NodeTypeMenu(
                  NodeLabelItem.class,
                  (m)-> MenuHelper.addMatchingItems( m,
                        menuSource.getOtherNodeStates().flagsForDocument(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuContribution.of( o->o.canShowRoles,
                                    (menu,o)-> addShowItem( menu, "Role", o.canEdit ) ),
                              MenuContribution.of( o->o.canEdit,
                                    (menu,o)-> MenuHelper.createActionItem( menu, "&Edit/View Role...",
                                          selection.keyHandler::editRoleAssignment ) ),
                              MenuContribution.of( o->o.canRemove,
                                    (menu,o)-> {
                                       // Remove Role uses the same label rule as Drop User, with
                                       // "Role" as the object name.
                                       final String label = DocumentMessages.label( "Role", !o.canEdit );
                                       MenuHelper.createActionItem( menu, "&Remove " + label + "...",
                                             selection.keyHandler::removeRoles );
                                    } ),
                              MenuContribution.of( this::addViewItems )
                        )))
      );

      // The selected item and the entry table go to NodeTypeMenu.populate, which builds the items
      // for the matching class.
      NodeTypeMenu.populate( parent, selected, entries );
   }

   /**
    * Callers pass canEdit as singleSelection, and the label gets its inverse.
    */
   private void addShowItem( Menu menu , String objName, boolean singleSelection ){
      final String label = DocumentMessages.label( objName, !singleSelection );
      ActionMenuItem item = MenuHelper.createActionItem( menu, "Show &" + label,
            selection::activateSelection );
      // createActionItem's result is checked for null here before the accelerator and default are
      // set.
      if( item != null ) {
         item.setAccelerator(SWT.CR);
         menu.setDefaultItem( item );
      }
   }

   /**
    * When hasViewItems is false nothing is added, not even the separator.
    */
   private void addViewItems( Menu menu, ConnectionOptions o ){
      if( o.hasViewItems ){
         MenuHelper.addTrailingSeparator(menu);
         viewer.addServerInfoMenu( menu );
      }
   }

   /**
    * The refresh item and its separator appear only when canRefresh is set, and refresh reloads
    * the selected node.
    */
   private void addExtraItems( Menu menu, ConnectionOptions o ){
      if( o.canRefresh ){
         MenuHelper.addTrailingSeparator(menu);
         MenuHelper.addRefreshItem( menu, selection::refreshSelectedNode );
      }
   }
}
