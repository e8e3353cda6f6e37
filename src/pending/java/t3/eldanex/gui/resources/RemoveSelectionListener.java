/*
 * When selected, removes the host's selected repository from the model, but only if the entry
 * reports itself removable. The model is saved right away, then the remove, edit, share and
 * unshare buttons are disabled.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class
RemoveSelectionListener
    extends SelectionAdapter
{
    final ResourcePaneHost host;

    RemoveSelectionListener(ResourcePaneHost o)
    {
        host = o;
    }

    @Override
    public void
    widgetSelected(SelectionEvent event)
    {
        host.selectedRepo().ifPresent(entry ->
        {
            if (entry.isRemovable())
            {
                host.model.remove(entry);
                host.model.save();

                // Buttons are disabled only after a removal; an absent or non-removable selection
                // leaves them as they are.
                disableButtons();
            }
        });
    }

    private void
    disableButtons()
    {
        host.removeButton.setEnabled(false);
        host.editButton.setEnabled(false);
        host.shareButton.setEnabled(false);
        host.unshareButton.setEnabled(false);
    }
}
