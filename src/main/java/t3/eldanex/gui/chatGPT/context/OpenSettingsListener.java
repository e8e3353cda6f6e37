/*
 * Routes each selection event to the transcript controller given at construction; the event's
 * details are ignored, so every selection triggers the same action.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection handler that delegates to {@link ChatTranscript#openSettings()}.
 *
 */
class OpenSettingsListener extends SelectionAdapter {

	final ChatTranscript controller;

	OpenSettingsListener(final ChatTranscript controller) {
		this.controller = controller;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		controller.openSettings();
	}

}
