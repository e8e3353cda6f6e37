package t3.eldanex.gui.query;

import app.utils.SelectionHost;

/**
 * The saved queries of another member of a shared folder: they may be read, not changed.
 */
public final class SecondaryPanel {

	private SecondaryPanel() {
	}

	/** The owner id the share server gives resources of other members seen read-only. */
	public static String ownerId() {
		return "shared-read-only";
	}

	public static SelectionHost level() {
		return SelectionHost.READ_ONLY;
	}
}
