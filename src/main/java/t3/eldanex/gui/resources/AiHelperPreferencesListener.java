/*
 * When its control is selected, opens the preferences dialog on its AIHELPER page. The dialog is
 * parented to the shell of the HelpTarget given at construction.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;

class AiHelperPreferencesListener extends SelectionAdapter {
	final HelpTarget target;
	AiHelperPreferencesListener(HelpTarget inOwner) { target = inOwner; }
	@Override public void widgetSelected(SelectionEvent e1) {
		PreferencesDialogLauncher.openPreferences(target.getShell(),
			ConfiguredPreferenceDialog.AIHELPER);
	}
}
