/*
 * Clipboard and dialog actions for items selected in the open-connections tree. Each action reads
 * the tree's current selection when it is called and silently does nothing if the selection does
 * not fit.
 */
package app.eldanex.gui;

import java.util.function.Function;

import app.utils.ClipboardUtil;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.ExportUriDialog;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;

final class ObjectActions {

   private final OpenConnectionsTreeView selection;

   private final AppWindow appWindow;

   ObjectActions( OpenConnectionsTreeView selection, AppWindow appWindow ) {
      this.selection = selection;
      this.appWindow = appWindow;
   }

   public void copyNames() {
      Object[] items = selection.getSelectedData();
      if( items == null || items.length == 0 )
         return;

      // Names are only copied when the left model's option16 flag is set.
      if( !selection.getLeftModel().option16 ){
         return;
      }
      StringBuilder sb = new StringBuilder();
      for( int i  = 0; i < items.length; ++ i ){
         // One non-ColorableItem in the selection cancels the whole copy, so the clipboard is left
         // untouched even if earlier items matched.
         if( !(items[i] instanceof ColorableItem )) {
            return;
         }
         // Names are joined with the platform line separator, with no trailing separator after the
         // last.
         if( i > 0 ){
            sb.append(System.lineSeparator());
         }
         sb.append(((ColorableItem)items[i]).getName());
      }
      ClipboardUtil.copy(sb.toString());
   }

   void exportUri() {
      Object[] data = selection.getSelectedData();
      if (data == null || data.length != 1)
         return;

      ExportUriDialog dlg = new ExportUriDialog(AppWindow.getShell(), true);
      // Exactly one item must be selected, and it is cast to ConnectionTreeNode, so this expects a
      // connection node.
      dlg.setConnection(((ConnectionTreeNode) data[0]).getConnection().getSettings());
      dlg.setStore(app.utils.connman.MongoConnectionManager.getInstance());
      dlg.setTitle("Export URI");
      dlg.open();
   }

   private void copyItemText(Feature f, Function<ColorableItem, String> provider ) {
      // The feature check comes before the selection is read, so the user can be prompted even
      // when nothing would be copied.
      if( !PermissionChecker.confirmFeature( AppWindow.getShell(), f) )
         return;

      Object[] items = selection.getSelectedData();
      if( items == null || items.length != 1 )
         return;

      Object val = items[0];
      // A single selection that is not a ColorableItem copies nothing.
      if( val instanceof ColorableItem ) {
         ClipboardUtil.copy( provider.apply( (ColorableItem)val ) );
      }
   }

   public void copyAlias(){
      copyItemText(Feature.ITEM_ALIAS, ColorableItem::getAlias);
   }

   public void copyNote(){
      copyItemText(Feature.ITEM_ANNOTATIONS, ColorableItem::getNote);
   }
}
