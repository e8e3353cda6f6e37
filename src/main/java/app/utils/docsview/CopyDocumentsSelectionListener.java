/*
 * Forwards a selection of the "Copy Selected Documents" menu item to the owner's copyDocuments.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyDocumentsSelectionListener extends SelectionAdapter
{
	final ActionHandler owner;

	CopyDocumentsSelectionListener(final ActionHandler owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.copyDocuments();
	}
}
