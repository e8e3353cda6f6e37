package utils.docsview.tableview;

/**
 * A view that shows one level of a table; an {@link ItemHandler} creates, shows and disposes them.
 */
public interface MenuItemHandle {
}
