package t3.utils.tutorials;

import org.eclipse.swt.program.Program;

import app.utils.DocLinks;
import t3.utils.swt.tabs.DTabFolder;

/**
 * The tutorials of the Help menu. The tutorial pages are not part of the program, so each opens
 * the help page of its topic.
 */
public enum InAppTutorial {
	AGGREGATION(DocLinks.STAGE_REFERENCE),
	DATA_MASKING(DocLinks.LEARN_MORE),
	MIGRATION_TO_SQL(DocLinks.SQL_MIGRATION),
	/**
	 * Both migration directions open the same page.
	 */
	MIGRATION_FROM_SQL(DocLinks.SQL_MIGRATION),
	RESCHEMA(DocLinks.LEARN_MORE);

	private final DocLinks page;

	InAppTutorial(DocLinks page) {
		this.page = page;
	}

	/** Shows the tutorial for the window whose tab folder is given. */
	public void createInAppTutorialTab(DTabFolder folder) {
		// The link opens in the program the system associates with it.
		Program.launch(page.getUrl());
	}
}
