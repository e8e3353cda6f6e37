package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Gives the edit dialog's fallback editor the type now chosen.
 */
class TypeSelectionListener extends SelectionAdapter {

	final EditValueDialog owner;

	TypeSelectionListener(EditValueDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Order matters: the value is converted to the new type before the fallback editor is
		// rebuilt for it.
		owner.onTypeChanged();
		owner.rebuildConverterEditor();
	}
}
