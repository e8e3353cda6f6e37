package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * Opens the {@link LinkOwner#url URL} of its owner with the system's
 * associated program.
 *
 */
class LaunchLinkListener extends SelectionAdapter {

	
	
	
	/**
	 * Sole constructor.
	 * 
	 * @param owner {@link LinkOwner} containing URL
	 */
	LaunchLinkListener(LinkOwner owner) {
		this.owner = owner;
	}
	
	/**
	 * See {@link LaunchLinkListener class docs}.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The URL is read from the owner at click time, so later changes to owner.url take effect.
		Program.launch(owner.url);
	}
	
	/**
	 * {@link LinkOwner} containing URL
	 */
	final LinkOwner owner;
	
}
