/*
 * Builds the part of a tree item's context menu that handles stars, aliases, notes and labels, but
 * only for a single selected item whose connection is open. addAliasNoteMenu is the entry point:
 * it optionally adds a star toggle to the outer menu, then an "Aliases / Notes" cascade. The
 * cascade's submenu is filled by addAnnotationItem, once for aliases and once for notes, each
 * described by an AnnotationSpec that bundles the permission test, value getter, label and edit,
 * remove and copy actions. Items appear in the order they are created, so the sequence of add
 * calls fixes the on-screen layout.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.ActionMenuItem;

final class AliasNoteMenuBuilder {
   final OpenConnectionsTreeView mainController;

   AliasNoteMenuBuilder(OpenConnectionsTreeView mainController) {
      this.mainController = mainController;
   }

   /**
    * Adds nothing, not even separators, unless the selection is a ColorableItem whose connection
    * is non-null and not closed; the options argument is not read here.
    */
   void addAliasNoteMenu(Menu menu, ConnectionOptions options, boolean beforeSeparator, boolean afterSeparator) {
      Object selected = this.mainController.getSingleSelected();
      if(selected instanceof ColorableItem) {
         ColorableItem node = (ColorableItem)selected;
         MongoServerConnection connection = node.getConnection();
         if(connection != null && !connection.isClosed()) {
            if(beforeSeparator) {
               new MenuItem(menu, SWT.SEPARATOR);
            }

            // The star entry goes into the outer menu, ahead of the cascade, not into the submenu.
            if(FeatureFlag.STARRED_ITEMS.isEnabled()) {
               this.addStarredItem(menu, node);
            }

            ActionMenuItem menuItem = new ActionMenuItem(menu, SWT.CASCADE);
            menuItem.reserveImageSpace();
            menuItem.setText("Aliases / Notes");
            Menu subMenu = new Menu(menu);
            menuItem.setMenu(subMenu);
            this.addAliasItems(subMenu, node, selected);
            this.addNoteItems(subMenu, node, selected);
            this.addLabelItem(subMenu);
            // When aliases and notes are both disallowed and the labels flag is off, the submenu
            // stays empty and the cascade is disposed so no empty submenu is shown; the separators
            // are still added.
            if(subMenu.getItemCount() == 0) {
               menuItem.dispose();
            }

            if(afterSeparator) {
               new MenuItem(menu, SWT.SEPARATOR);
            }
         }
      }

   }

   private void addLabelItem(Menu menu) {
      if(FeatureFlag.ITEM_LABELS.isEnabled()) {
         ActionMenuItem labelItem = new ActionMenuItem(menu, SWT.PUSH);
         labelItem.setText("Add Labels");
         labelItem.reserveImageSpace();
         labelItem.addSelectionListener(new RefreshTreeListener(this));
      }

   }

   private void addStarredItem(Menu menu, ColorableItem node) {
      ActionMenuItem starredItem = new ActionMenuItem(menu, SWT.PUSH);
      // The text reflects the star state when the menu is built; for example, an unstarred node
      // shows "Add to Starred".
      starredItem.setText(this.isUnstarred(node)?"Add to Starred":"Remove from Starred");
      starredItem.reserveImageSpace();
      starredItem.addSelectionListener(new ToggleStarredListener(this, node));
   }

   private boolean isUnstarred(ColorableItem node) {
      return !node.isStarred();
   }

   /**
    * Rereads the star state when called, dispatching the tracker's primary event for an unstarred
    * node and its secondary event for a starred one.
    */
   final void toggleStarred(ColorableItem node) {
      if(this.isUnstarred(node)) {
         this.mainController.selectionTracker.dispatchPrimary();
      } else {
         this.mainController.selectionTracker.dispatchSecondary();
      }

   }

   /**
    * A non-null value from the getter counts as existing. For example, an alias "prod" yields
    * "Edit Alias", "Remove Alias" and "Copy Alias", while a null alias yields only "Add Alias".
    */
   private void addAnnotationItem(Menu menu, ColorableItem node, Object selected, AnnotationSpec annotation) {
      if(annotation.enabledFor().test(selected)) {
         boolean exists = annotation.valueGetter().apply(node) != null;
         ActionMenuItem editItem = new ActionMenuItem(menu, SWT.PUSH);
         editItem.setText(exists?"Edit " + annotation.label():"Add " + annotation.label());
         editItem.reserveImageSpace();
         editItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(selectionEvent -> {
            // The flag passed to the edit action is recomputed at click time, so it reflects
            // whether a value exists then rather than when the menu was built.
            annotation.editAction().accept(Boolean.valueOf(annotation.valueGetter().apply(node) != null));
         }));
         if(exists) {
            ActionMenuItem removeItem = new ActionMenuItem(menu, SWT.PUSH);
            removeItem.setText("Remove " + annotation.label());
            removeItem.reserveImageSpace();
            removeItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(selectionEvent -> {
               annotation.removeAction().run();
            }));
            MenuHelper.createPlainItem(menu, "Copy " + annotation.label(), annotation.copyAction());
         }

      }
   }

   private void addAliasItems(Menu menu, ColorableItem node, Object selected) {
      // Aliases use the item's getAlias value, are edited and removed through the expansion
      // handler and are copied through the group handler.
      AnnotationSpec annotation = new AnnotationSpec(this::isAliasAllowed, ColorableItem::getAlias, "Alias", this.mainController.expansionHandler::editAlias, this.mainController.expansionHandler::removeAlias, this.mainController.groupHandler::copyAlias);
      this.addAnnotationItem(menu, node, selected, annotation);
   }

   private boolean isAliasAllowed(Object selected) {
      boolean result = false;
      // All three conditions must hold: the alias flag is enabled, the selection is not a
      // ConnectionTreeNode, and the ITEM_ALIAS feature is permitted.
      if(FeatureFlag.ITEM_ALIASES.isEnabled() && !(selected instanceof ConnectionTreeNode) && PermissionChecker.isAvailable(Feature.ITEM_ALIAS)) {
         result = true;
      }

      return result;
   }

   private void addNoteItems(Menu menu, ColorableItem node, Object selected) {
      AnnotationSpec annotation = new AnnotationSpec(this::isNoteAllowed, ColorableItem::getNote, "Note", this.mainController.expansionHandler::editNote, this.mainController.expansionHandler::removeNote, this.mainController.groupHandler::copyNote);
      this.addAnnotationItem(menu, node, selected, annotation);
   }

   private boolean isNoteAllowed(Object selected) {
      boolean result = false;
      // Same rule as for aliases, but checked against the annotations flag and the
      // ITEM_ANNOTATIONS feature.
      if(FeatureFlag.ITEM_ANNOTATIONS.isEnabled() && !(selected instanceof ConnectionTreeNode) && PermissionChecker.isAvailable(Feature.ITEM_ANNOTATIONS)) {
         result = true;
      }

      return result;
   }
}
