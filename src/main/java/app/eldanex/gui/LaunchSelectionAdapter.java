package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * File > Load file: loads a script file into the active tab of the target's tabs.
 */
class LaunchSelectionAdapter
    extends SelectionAdapter
{
	final ShellMenuBar target;

    LaunchSelectionAdapter( ShellMenuBar target )
    {
        this.target = target;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        SavePromptDialog.loadFile( target.connection.getActiveTabContent() );
    }
}
