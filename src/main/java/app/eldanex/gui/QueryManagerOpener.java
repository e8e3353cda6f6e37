/*
 * Opens the Query Manager as a tab, or brings an existing one forward, after the saved-queries
 * feature has been confirmed. An existing instance is found through AppWindow.findExtension: its
 * tab is selected, its shell and the panel are activated, and its content is refreshed later on
 * the UI thread. Without one, a closable tab is created in the current folder and shown.
 */
package app.eldanex.gui;

import org.apache.commons.math3.util.Pair;

import t3.eldanex.gui.querymanager.QueryManager;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

final class QueryManagerOpener {

    private QueryManagerOpener(){}

   static void openQueryManager(AppWindow appWindow) {
      // The current folder is read before the permission prompt and used only when a new tab is
      // needed.
      final DTabFolder info = appWindow.getTabFolder().getCurrentInfo();
      if( !PermissionChecker.confirmFeature(AppWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY) )
         return;

      // Reuse is checked first, so at most one Query Manager opens through this path.
      final Pair<TabItem, QueryManager> p = AppWindow.findExtension(QueryManager.class);
      if( p != null ) {
         p.getFirst().getFolder().setSelection( p.getFirst() );
         QueryManager queryManager = p.getSecond();
         SwtUtils.activate( queryManager.getShell() );
         appWindow.getPanelManager().activate( appWindow.getTabFolder().getShell(), true );
         // Refreshing is deferred, and by then the manager may be disposed (for example if its tab
         // was closed), so disposal is checked first.
         SwtUtils.runAsync( () -> {
            if( !SwtUtils.isDisposed( p.getSecond() ) ) {
               p.getSecond().refreshContent();
            }
         } );
      } else {
         // The new tab goes into the manager that owns the folder current at entry, not
         // necessarily the active one.
         final TabFolderManager tabMgr = info.getManager();
         final TabItem item = tabMgr.createTab( info, false );
         item.setShowClose( true );
         item.setText( "Query Manager" );
         item.setControl( QueryManager.create( info ) );
         tabMgr.showTab( item );
      }
   }
}
