/*
 * Handles the clear button in four steps. It first asks for confirmation, then closes all open
 * history tabs and cancels the running history jobs. Next it deletes every regular file found
 * under the history directory. Finally it redraws the panel's space-usage text with the newly
 * measured size. Any IOException raised while walking or deleting is logged and also shown in an
 * error dialog.
 */
package t3.utils.gui.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.pmw.tinylog.Logger;

import t3.core.history.store.local.RunningHistoryJobs;
import t3.history.store.db.pool.HistoryDatabase;

import t3.history.gui.HistoryTab;
import t3.utils.gui.connection.MessageDialogs;

// Closes the open history tabs and deletes all stored Collection History files after confirmation
class ClearHistoryListener extends SelectionAdapter
{
    final CollectionHistoryPanel page;

    @Override public void widgetSelected( final SelectionEvent e ) {
        final boolean confirmed = MessageDialogs.confirmCustomOk( button.getShell(), 
            "Clear all Collection History items",
            "Are you sure you want to permanently clear all Collection History items?\n\n" +
            "This action cannot be undone.",
            "Clear" 
        );
        if ( !confirmed ) { return; }
        
        // If the history directory does not exist, nothing is closed or cancelled and the space
        // text is not refreshed.
        if ( !Files.exists( HistoryDatabase.HISTORY_DIR ) ) {
            return;
        }
        try {
            for ( final HistoryTab t : HistoryTab.getOpenTabs() ) {
               t.getTabItem().dispose();
            }
            RunningHistoryJobs.cancelAll();
            try ( Stream<Path> paths = Files.walk( HistoryDatabase.HISTORY_DIR ) ) {
                // The paths are collected into a list before anything is deleted, and only regular
                // files are removed, so the directories themselves stay in place.
                final List<Path> files = paths.toList();
                for ( final Path path : files ) { 
                    if ( Files.isRegularFile( path ) ) {
                        Files.deleteIfExists( path );
                    }
                }
            }
            page.showSpaceUsage( page.computeHistorySize() );
        } catch ( final IOException ex ) {
            Logger.error( ex );
            MessageDialogs.showException( button.getShell(), "Clear all Collection History items", ex );
        }
    }

    ClearHistoryListener( final CollectionHistoryPanel page, final Button button )
    {
        this.page = page;
        this.button = button;
    }

    final Button button;
}
