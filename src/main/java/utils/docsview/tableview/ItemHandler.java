/*
 * Contract for turning table nodes into menu item handles, checking drops onto a target node, and
 * handling selection and release.
 */
package utils.docsview.tableview;

public interface ItemHandler {

  MenuItemHandle toItem(DocsTableNode node);

  boolean canAccept(MenuItemHandle dndItem, DocsTableNode target);

  void onSelect(MenuItemHandle item);

  void release(MenuItemHandle item);
}
