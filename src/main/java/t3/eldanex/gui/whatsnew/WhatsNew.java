package t3.eldanex.gui.whatsnew;

import org.eclipse.swt.program.Program;

import app.utils.DocLinks;
import t3.utils.swt.tabs.DTabFolder;

/**
 * "What's New" of the Help menu. The release notes are not part of the program, so this opens the
 * product's web site, where they are published.
 */
public final class WhatsNew {

	private WhatsNew() {
	}

	public static void show(DTabFolder folder) {
		// The folder is not used; the page opens outside the program.
		Program.launch(DocLinks.WEBSITE.getUrl());
	}
}
