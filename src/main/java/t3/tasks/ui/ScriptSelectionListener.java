/*
 * Radio-button listener that switches the new-task dialog to the script task type, setting
 * selectedType and enabling OK.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ScriptSelectionListener extends SelectionAdapter
{
    final NewTaskDialog dialog;

    ScriptSelectionListener( final NewTaskDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent e)
    {
        dialog.selectIntelliShell();
    }
}
