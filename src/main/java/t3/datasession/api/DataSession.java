package t3.datasession.api;

import t3.reports.target.ViewTarget;
import t3.utils.swt.tabs.TabFolderManager;

/**
 * The way finished data reports (such as a schema analysis) reach the main window: the window
 * registers how a report is opened, and the callback runs after each report has been opened.
 */
public interface DataSession {

	/** Opens the report of one target with the query that produced it, in the given tab controller. */
	@FunctionalInterface
	interface ReportOpener {
		/**
		 * Tabs is the controller the report's tab is opened in. Query is the text that produced
		 * the report.
		 */
		void open(ViewTarget target, String query, TabFolderManager tabs);
	}

	/**
	 * Until an opener is set, a finished report has nowhere to go.
	 */
	void setReportOpener(ReportOpener opener);

	void setCallback(Runnable callback);

	/** Opens a finished report through the registered opener, then runs the callback. */
	void openReport(ViewTarget target, String query, TabFolderManager tabs);
}
