package t3.datacompare.gui;

import java.time.Instant;
import java.util.List;

import t3.utils.swt.tabs.TabFolderManager;

/**
 * Opens the results of a Compare and Sync run: one comparison tab per compared pair of
 * collections, in the given tab area.
 */
public abstract class ActionHandler {

	/** Opens the tabs of the job's comparisons between the left and right connections. */
	public abstract void runComparisons(List left, List right, DataCompareJob task, TabFolderManager mgr);

	/**
	 * Opens the tabs of the job's comparisons; each tab's title starts with the title and shows the
	 * time of the run, and the tabs are brought to front when activate is set.
	 */
	public abstract void runComparisons(List leftConns, List rightConns, DataCompareJob task, TabFolderManager mgr,
			boolean activate, String title, Instant timestamp);

	/** Brings the window where the comparison tabs open to front. */
	public abstract void openComparisonWindow();
}
