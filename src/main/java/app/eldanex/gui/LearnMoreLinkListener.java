/*
 * Opens the learn-more documentation link in the system's default program on a mouse press, then
 * disposes the popup.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.program.Program;

import app.utils.DocLinks;

class LearnMoreLinkListener extends MouseAdapter {

	final InfoPopup popup;

	LearnMoreLinkListener(InfoPopup popup) {
		this.popup = popup;
	}

	@Override
	public void mouseDown(MouseEvent event) {
		Program.launch(DocLinks.LEARN_MORE.getUrl());
		popup.dispose();
	}
}
