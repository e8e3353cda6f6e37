package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Picks the Reschema task type when its radio is selected.
 */
class ReschemaSelectionListener extends SelectionAdapter
{
    final NewTaskDialog dialog;

    ReschemaSelectionListener( final NewTaskDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected( SelectionEvent e)
    {
        // SWT also sends this event when the radio is deselected; the dialog gets the call either
        // way.
        dialog.selectReschema();
    }
}
