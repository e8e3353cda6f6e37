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
		// Filtering narrows the list to values starting with the typed text.
		provider.setFiltering(true);
		adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), provider,
				KeyStroke.getInstance(SWT.CTRL, ' '), activationChars(values));
		// Accepting a proposal replaces the whole combo text rather than inserting at the cursor.
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		// Proposals appear 300 ms after an activation character is typed.
		adapter.setAutoActivationDelay(300);
	}

	/**
	 * Every distinct character of the values activates the pop-up, e.g. {"ab", "bc"} gives a, b,
	 * c. No values gives none, leaving only Ctrl+Space.
	 */
	private static char[] activationChars(String[] values) {
		StringBuilder chars = new StringBuilder();
		for (String value : values) {
			for (char c : value.toCharArray()) {
				if (chars.indexOf(String.valueOf(c)) < 0) {
					chars.append(c);
				}
			}
		}
		return chars.toString().toCharArray();
	}

	public void setEnabled(boolean enabled) {
		adapter.setEnabled(enabled);
	}
}
