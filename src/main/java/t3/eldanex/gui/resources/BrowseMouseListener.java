package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/** Opens the folder browser of the dialog when its browse icon is clicked. */
class BrowseMouseListener extends MouseAdapter {

	final AddLocalRepoDialog dialog;

	BrowseMouseListener(AddLocalRepoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Any mouse button opens the browser on release.
		dialog.browseForFolder();
	}
}
