/*
 * Resets all of the settings singleton's "don't show again" choices and clears the trialNeverAsk
 * flag in the TrialSettings store. It then confirms the reset in an info dialog on the owner
 * panel's shell.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.connection.MessageDialogs;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.prefs.PropertyStore;
import t3.utils.settings.PropertyStoreProvider;

class ResetDialogsListener extends SelectionAdapter
{
    final NotificationsPanel owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        AiSettingsChecker.getInstance().getDontShowAgainSettings().reset();
        
        final PropertyStore s = PropertyStoreProvider.getInstance().getStore( "TrialSettings" );
        s.setBoolean( "trialNeverAsk", false );
        // The TrialSettings store is saved explicitly here so the cleared flag is written out
        // immediately.
        s.save();
        
        MessageDialogs.showInfo( owner.rootComposite.getShell(), "Reset Dialog & Warnings",
            "All dialogs and warnings with \"Don't show this message again\" are reset."
        );
    }

    ResetDialogsListener( final NotificationsPanel owner )
    {
        this.owner = owner;
    }
}
