package t3.eldanex.mongodb.gui.completion;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;

/**
 * Proposes the given values while the user types into an editable combo: those starting with the
 * typed text, as a pop-up list (also on Ctrl+Space); accepting one replaces the combo's text.
 */
public class ComboAutoComplete {

	private final ContentProposalAdapter adapter;

	public ComboAutoComplete(Combo combo, String[] values) {
		SimpleContentProposalProvider provider = new SimpleContentProposalProvider(values);
		provider.setFiltering(true);
		adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), provider,
				KeyStroke.getInstance(SWT.CTRL, ' '), null);
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		adapter.setAutoActivationDelay(300);
	}

	public void setEnabled(boolean enabled) {
		adapter.setEnabled(enabled);
	}
}
