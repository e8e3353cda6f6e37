/*
 * Mutable holder for a selected row index, shared through the dropdown with its listeners; -1
 * means no row.
 */
package t3.utils.connlist;

/**************************************************************************
 * Reordering
 *************************************************************************/
class SelectionHolder {
	int selectedIndex = -1;
}
