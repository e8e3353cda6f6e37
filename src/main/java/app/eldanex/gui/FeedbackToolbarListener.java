package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.feedback.FeedbackLinks;

/**
 * Opens the feedback page from the toolbar's Help drop-down.
 */
class FeedbackToolbarListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Program.launch opens the link with the system's default handler; its boolean result is
		// ignored, so a failed launch shows nothing.
		Program.launch(FeedbackLinks.getInstance().getFeedbackUrl());
	}
}
