package t3.utils.gui.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.gui.LaunchRecorder;

/**
 * A help link of the preferences (Advanced > Legacy UUID): following it hands the documentation
 * address to the desktop's browser through SWT's Program.
 */
class HelpLinkTest {

	@Test
	void legacyUuidHelpLinkOpensTheDocumentation() throws Exception {
		// Must run before this process makes its first Display. Clearing drops addresses launched
		// by earlier tests.
		LaunchRecorder.install();
		LaunchRecorder.clear();
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			LegacyUuidPanel panel = new LegacyUuidPanel(shell);
			Link link = find(panel.getRootComposite());
			assertNotNull(link, "the page has a help link");
			// A click hands the listener the address of the link's anchor.
			Event event = new Event();
			// Takes the href out of the link's markup. With no href the whole text is left
			// unchanged, and the assertion below fails.
			event.text = link.getText().replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
			link.notifyListeners(SWT.Selection, event);
			// Waits up to five seconds for the one address.
			assertEquals(LegacyUuidPanel.UUID_DOCS, LaunchRecorder.launched(1).get(0));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Returns the first Link in depth-first order, or null.
	 */
	private static Link find(Control control) {
		if (control instanceof Link link) {
			return link;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				Link found = find(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
