/*
 * Tree filter for the add-field dialog: while filtering is on, only nodes marked by the filter
 * listener, meaning matches and their ancestors, are shown; otherwise every node is.
 */
package t3.eldanex.gui.panel.dialog;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import t3.utils.document.DocumentNode;

class FieldVisibilityFilter extends ViewerFilter {
   final AddFieldDialog dialog;

   FieldVisibilityFilter(AddFieldDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public boolean select(Viewer viewer, Object parentElement, Object element) {
      if (dialog.filtering) {
         DocumentNode node = (DocumentNode) element;
         return node.isMarked();
      }
      return true;
   }
}
