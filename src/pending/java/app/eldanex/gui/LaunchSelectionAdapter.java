package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * Opens SavePromptDialog for the context of the target's connection.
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
        SavePromptDialog.show( target.connection.getContext() );
    }
}
