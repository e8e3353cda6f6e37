package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Ask AI Helper" of the progress dialog: hands the failure to the AI helper.
 */
class AiHelperListener extends SelectionAdapter {

	final ProgressTrackerDialog owner;

	AiHelperListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only forwards the click. Whether the helper is asked is left to the dialog.
		owner.explainWithAiHelper();
	}
}
