/*
 * Turns a data-compare job into editor tabs, one per comparison it contains, and opens the
 * comparison window on request. The short runComparisons overload forwards to the long one with
 * activation on, an empty title and the current time. The long overload resolves each comparison's
 * left and right connections from the given lists, builds a ComparisonControl on the current tab
 * folder and wraps it in a closable tab. Any exception stops the loop, is logged and is shown to
 * the user in a dialog.
 */
package app.eldanex.gui;

import java.time.Instant;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.datacompare.gui.ActionHandler;
import t3.datacompare.gui.ComparisonControl;
import t3.datacompare.gui.DataCompareJob;
import t3.datacompare.model.CompareRowBase;
import t3.utils.logging.TelemetryReporter;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

class ComparisonRunner extends ActionHandler {

   final ViewLauncher host;

   ComparisonRunner( ViewLauncher host ) {
      this.host = host;
   }

   @Override
   public void runComparisons( List left,
             List right,
             DataCompareJob task,
             TabFolderManager mgr ) {
      // Defaults: each new tab is brought to front, with an empty title prefix and the current
      // time for the title.
      runComparisons( left, right, task, mgr, true, "", Instant.now() );
   }

   @Override
   public void runComparisons( List leftConns,
             List rightConns,
             DataCompareJob task,
             TabFolderManager mgr,
             boolean activate,
             String title,
             Instant timestamp ) {
      // A null job is ignored quietly, with no telemetry and no dialog.
      if ( task == null ) {
         return;
      }
      try {
         // Telemetry is recorded once per job, before any tab is made, so it is sent even if
         // building a tab later fails.
         TelemetryReporter.INSTANCE.logRanComparisonInDataCompareAndSync( task );
         for ( CompareRowBase comparison : task.getComparisons() ) {
            // The current folder is read again on each pass, so every tab goes to whichever folder
            // is current at that moment.
            DTabFolder ci = mgr.getCurrentInfo();
            // Each side is resolved by its own id against its own connection list.
            MongoServerConnection left = ComparisonUtils.findById( leftConns, comparison.getLeft().getId() );
            MongoServerConnection right = ComparisonUtils.findById( rightConns, comparison.getRight().getId() );

            ComparisonControl control =
                  ComparisonControl.create( ci,
                        comparison,
                        "New comparison",
                        left,
                        right,
                        this );
            TabItem tab = mgr.createTab( ci, false );
            tab.setShowClose( true );
            // The tab title is built from the title prefix, the timestamp, both connections and
            // the comparison.
            tab.setText( ComparisonUtils.buildTitle(title, timestamp, new ConnectionPair(left, right), comparison));
            tab.setControl( control );
            // With activate false, tabs are added but the tab that was showing stays in front.
            if ( activate ) {
               mgr.showTab( tab );
            }
         }
      } catch ( Exception ex ) {
         // One failing comparison aborts the rest of the job: tabs already created remain open.
         Logger.error( ex );
         MessageDialogs.showException( AppWindow.getShell(), "Couldn't run comparison", ex );
      }
   }

   @Override
   public void openComparisonWindow() {
      WindowOpener.show( host.appWindow, AppWindow.getShell() );
   }
}
