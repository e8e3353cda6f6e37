package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.ActionMenuItem;
import t3.utils.connlist.ColorableItem;
import t3.utils.nodes.FunctionNode;
import t3.utils.nodes.RoleNode;
import t3.utils.nodes.UserNode;
import t3.utils.nodes.folders.FunctionsNode;
import t3.utils.nodes.folders.RolesNode;
import t3.utils.nodes.folders.UsersNode;

/**
 * Builds the context menu for the selected tree node by matching its class against a fixed list of
 * entries, each gated by per-selection option flags.
 */
final class ObjectMenuBuilder {

   private final OpenConnectionsTreeView selection;

   private final AppWindow appWindow;

   private final ServiceLocator menuSource;

   private final MainMenuBuilder viewer;

   ObjectMenuBuilder(OpenConnectionsTreeView selection, AppWindow appWindow,
                     ServiceLocator menuSource, MainMenuBuilder viewer ) {
      this.selection = selection;
      this.appWindow = appWindow;
      this.menuSource = menuSource;
      this.viewer = viewer;
   }

   /**
    * The entry list is rebuilt on every call, so the options are fetched for the selection at the
    * moment the menu is populated.
    */
   void populate( Menu parent, ColorableItem selected ) {
      List<ObjectMenuEntry> entries = List.of(
            new ObjectMenuEntry(
                  FunctionsNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getFunctionsOptions(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o->o.canManageFunctions,
                                    (menu, o)->MenuUtils.createPlainItem( menu, "Edit Stored &Functions",
                                          selection::editStoredFunctions) ),
                              MenuRule.of( o->o.canAdd,
                                    (menu,o)-> MenuUtils.createActionItem( menu, "&Add Stored Function",
                                          selection.actions::addFunction ) ),
                              MenuRule.of( this::addViewItems ),
                              MenuRule.of( this::addExtraItems )
                        ))),
            new ObjectMenuEntry(
                  FunctionNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getFunctionOptions( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o->o.canEdit,
                                    (menu,o)-> {
                                       // The label switches to its plural form when more than one
                                       // item is selected.
                                       final String label = DocumentMessages.label( "Function", !o.singleSelection );
                                       ActionMenuItem item = MenuUtils.createActionItem( menu, "&Edit " + label,
                                             selection.actions::editFunction );
                                       // Enter triggers Edit, and it is made the default item, so
                                       // it appears emphasised.
                                       item.setAccelerator(SWT.CR);
                                       menu.setDefaultItem( item );
                                    }),
                              MenuRule.of( o->o.canRename,
                                    (menu,o)-> MenuUtils.createActionItem( menu, "Re&name Function",
                                          selection.actions::renameFunction ) ),
                              MenuRule.of( o->o.canRemove,
                                    (menu,o)-> {
                                       final String label = DocumentMessages.label( "Function", !o.singleSelection );
                                       MenuUtils.createActionItem( menu, "&Remove " + label + "...",
                                             selection.actions::removeFunction );
                                    } ),
                              MenuRule.of( this::addViewItems )
                        ))),
            new ObjectMenuEntry(
                  UsersNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getUsersOptions( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o-> o.canShowUsers && PermissionChecker.isEnabled( Feature.USERS_TAB ),
                                    (menu,o)-> MenuUtils.createActionItem( menu, "Manage &Users",
                                          appWindow::openUsersTab ) ),
                              MenuRule.of( o->o.canAdd,
                                    (menu,o)-> MenuUtils.createActionItem( menu, "&Add User...",
                                          selection.actions::addUser ) ),
                              MenuRule.of( this::addViewItems ),
                              MenuRule.of( this::addExtraItems )
                        ))),
            new ObjectMenuEntry(
                  UserNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getUserOptions(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o->o.canShowUsers,
                                    (menu,o)-> addShowItem( menu, "User", o.singleSelection ) ),
                              MenuRule.of( o->o.canEdit,
                                    (menu,o) -> MenuUtils.createActionItem( menu, "&Edit User...",
                                          selection.actions::editUser ) ),
                              MenuRule.of( o->o.canRemove,
                                    (menu,o) -> {
                                       final String label = DocumentMessages.label( "User", !o.singleSelection );
                                       MenuUtils.createActionItem( menu, "&Drop " + label + "...",
                                             selection.actions::dropUser );
                                    } ),
                              MenuRule.of( this::addViewItems )
                        ))),
            new ObjectMenuEntry(
                  RolesNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getRolesOptions( Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o -> o.canShowRoles && PermissionChecker.isEnabled( Feature.ROLES_TAB ),
                                    (menu,o)-> MenuUtils.createEnabledActionItem( menu, "&Manage Roles", true,
                                          appWindow::openRolesTab ) ),
                              MenuRule.of( o->o.canAdd,
                                    (menu,o)-> MenuUtils.createActionItem( menu, "&Add Role...",
                                          selection.actions::addRole ) ),
                              MenuRule.of( this::addViewItems ),
                              MenuRule.of( this::addExtraItems )
                        ))),
            new ObjectMenuEntry(
                  RoleNode.class,
                  (m)-> MenuUtils.addMatchingItems( m,
                        menuSource.getQHolder().getRoleOptions(Selection.of(selection.getSelectedData())),
                        List.of(
                              MenuRule.of( o->o.canShowRoles,
                                    (menu,o)-> addShowItem( menu, "Role", o.singleSelection ) ),
                              MenuRule.of( o->o.canEdit,
                                    (menu,o)-> MenuUtils.createActionItem( menu, "&Edit/View Role...",
                                          selection.actions::editRole ) ),
                              MenuRule.of( o->o.canRemove,
                                    (menu,o)-> {
                                       final String label = DocumentMessages.label( "Role", !o.singleSelection );
                                       MenuUtils.createActionItem( menu, "&Remove " + label + "...",
                                             selection.actions::removeRole );
                                    } ),
                              MenuRule.of( this::addViewItems )
                        )))
      );

      // Only the entry whose node class matches the selected item contributes items.
      ObjectMenuEntry.populateFor( parent, selected, entries );
   }

   /**
    * Adds the "Show" item as the Enter and default action; the null check allows the item not to
    * be created.
    */
   private void addShowItem( Menu menu , String objName, boolean singleSelection ){
      final String label = DocumentMessages.label( objName, !singleSelection );
      ActionMenuItem item = MenuUtils.createActionItem( menu, "Show &" + label,
            selection::activateSelection );
      if( item != null ) {
         item.setAccelerator(SWT.CR);
         menu.setDefaultItem( item );
      }
   }

   /**
    * Server info items come after a separator, and only when the options say view items apply.
    */
   private void addViewItems( Menu menu, ConnectionOptions o ){
      if( o.hasViewItems ){
         MenuUtils.addTrailingSeparator(menu);
         viewer.addServerInfoMenu( menu );
      }
   }

   /**
    * The refresh item comes after its own separator, and only when the selection can be refreshed.
    */
   private void addExtraItems( Menu menu, ConnectionOptions o ){
      if( o.canRefresh ){
         MenuUtils.addTrailingSeparator(menu);
         MenuUtils.addRefreshItem( menu, selection::refresh );
      }
   }
}
