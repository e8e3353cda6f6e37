package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;

import t3.eldanex.gui.items.ItemNotifier;
import t3.eldanex.gui.items.ItemStore;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.gui.connection.NoteDialog;

/**
 * Item annotations: managing an alias or note.
 */
final class ItemPropertyActions {

  private final OpenConnectionsTreeView controller;
  /**
   * Alias changes are saved here; note changes are not passed to it.
   */
  private final ItemStore store; // write-only
  private final ItemNotifier notifier;
  private final BaseConnectionTreeViewer viewer;

  /**
   * @param store   Saves alias changes.
   */
  ItemPropertyActions(final OpenConnectionsTreeView controller,
                      final BaseConnectionTreeViewer viewer,
                      final ItemStore store,
                      final ItemNotifier notifier) {
    this.controller = controller;
    this.viewer = viewer;
    this.store = store;
    this.notifier = notifier;
  }

  /**
   * Opens an InputDialog for an alias, using the item selected in the connection tree.
   * @param isChange Whether an existing alias is edited rather than a new one added.
   */
  void editAlias(final boolean isChange) {
    // Stops when the alias feature is not allowed for the shell, or when the first selection is
    // not a ColorableItem.
    if (!PermissionChecker.isAllowedFor(AppWindow.getShell(), Feature.ITEM_ALIAS)) {
      return;
    }
    final Object selection = this.controller.getFirstSelected();
    final String t;
    if (!(selection instanceof ColorableItem)) {
      return;
    }
    final ColorableItem sl = (ColorableItem) selection;
    // Format arguments are the verb phrase and the item name, e.g. "Add an Alias for orders.
    // Aliases are only saved locally."
    t = "%s Alias for %s. Aliases are only saved locally.";
    final InputDialog dialog = new AliasInputDialog(
        AppWindow.getShell(), isChange ? "Edit Alias" : "Add Alias",
        (isChange ? String.format(t, "Edit the", sl.getName()) : String.format(t, "Add an", sl.getName())),
        sl, this.controller.getTreeViewer());
    // Any result other than 0, the OK code, leaves the alias unchanged.
    if (dialog.open() != Window.OK) {
      return;
    }
    // Surrounding whitespace is trimmed before the alias is stored.
    final String aliasx = dialog.getValue().trim();
    sl.setAlias(aliasx);
    refreshItem(sl);
  }

  /**
   * Applies both actions to the item selected in the connection tree, if the feature is allowed.
   * @param action  For doing something to the selected item.
   * @param refresh Another action to redraw the item after changes.
   */
  private void applyIfAllowed(final Feature feature,
                              final Consumer<ColorableItem> action,
                              final Consumer<ColorableItem> refresh) {
    if (!PermissionChecker.isAllowedFor(AppWindow.getShell(), feature)) {
      return;
    }
    // Only the first selected item is used; other selections are ignored.
    final Object selection = this.controller.getFirstSelected();
    if (!(selection instanceof ColorableItem)) {
      return;
    }
    final ColorableItem sl = (ColorableItem) selection;
    // The action always runs before the refresh, so the redraw shows the changed state.
    action.accept(sl);
    refresh.accept(sl);
  }

  /**
   * Clears the alias of the selected item.
   */
  void removeAlias() {
    applyIfAllowed(Feature.ITEM_ALIAS, ColorableItem::clearAlias, this::refreshItem);
  }

  private void refreshItem(final ColorableItem sl) {
    // Saves first, then notifies listeners with the connection and database name; for a
    // collection, the name of its database.
    this.store.save(sl);
    if (sl instanceof CollectionNode) {
      final CollectionNode col = (CollectionNode) sl;
      this.notifier.notifyRenamed(sl.getConnectionId(), col.getDatabase().getName());
    } else if (sl instanceof DatabaseNode) {
      final DatabaseNode db = (DatabaseNode) sl;
      this.notifier.notifyRenamed(sl.getConnectionId(), db.getName());
    }
    this.viewer.refresh(sl, true);
    this.viewer.update(sl, null);
    // The full viewer refresh follows the per-item redraw so that other items showing the alias
    // are updated too.
    this.viewer.refresh();
  }

  /**
   * Opens a NoteDialog for a note, using the item selected in the connection tree.
   * @param isChange Whether an existing note is edited rather than a new one added.
   */
  void editNote(final boolean isChange) {
    if (!PermissionChecker.isAllowedFor(AppWindow.getShell(), Feature.ITEM_ANNOTATIONS)) {
      return;
    }
    final Object selection = this.controller.getFirstSelected();
    if (!(selection instanceof ColorableItem)) {
      return;
    }
    final ColorableItem sl = (ColorableItem) selection;
    final StyledString clause = StyledStrings.describe(sl.getName(), sl.getAlias());
    final NoteDialog noteDialog = new NoteDialog(
        AppWindow.getShell(), isChange ? "Edit Note" : "Add Note",
        (isChange ? new StyledString("Edit the Note for ").append(clause) : new StyledString("Add a Note for ").append(clause)),
        sl.getNote());
    // A cancelled dialog leaves the note unchanged.
    if (noteDialog.open() != Window.OK) {
      return;
    }
    // Unlike the alias, the note is kept as typed, without trimming, and is not passed to the
    // store.
    final String notex = noteDialog.getValue();
    sl.setNote(notex);
    this.viewer.refresh(sl, true);
    this.viewer.update(sl, null);
  }

  /**
   * Clears the note of the selected item.
   */
  void removeNote() {
    applyIfAllowed(Feature.ITEM_ANNOTATIONS,
        ColorableItem::clearNote, sl -> {
          this.viewer.refresh(sl, true);
          this.viewer.update(sl, null);
    });
  }
}
