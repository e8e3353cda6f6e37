package t3.datasession.impl;

import org.pmw.tinylog.Logger;

import app.utils.connman.SqlConnectionManager;
import t3.datasession.api.DataSession;
import t3.reports.target.ViewTarget;
import t3.utils.swt.SwtUtils;

/** The data session of the main window; its reports run over the program's connections. */
public class DataSessionImpl implements DataSession {

	private final SqlConnectionManager connections;
	/**
	 * Volatile because the opener and callback are set on one thread and read by openReport on
	 * whichever thread calls it.
	 */
	private volatile ReportOpener opener;
	private volatile Runnable callback;

	public DataSessionImpl(SqlConnectionManager connections) {
		this.connections = connections;
	}

	@Override
	public void setReportOpener(ReportOpener opener) {
		this.opener = opener;
	}

	@Override
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	/** Reports run on the UI thread; without a registered opener the report is dropped. */
	@Override
	public void openReport(ViewTarget target, String query, t3.utils.swt.tabs.TabFolderManager tabs) {
		// Read once, so the null check and the later call use the same opener even if it is
		// replaced in the meantime.
		ReportOpener current = opener;
		if (current == null) {
			Logger.warn("No report opener registered; the report of {} is dropped", target);
			return;
		}
		SwtUtils.runOnUi(() -> {
			current.open(target, query, tabs);
			// Read on the UI thread after the report is opened, so the callback used is the one
			// set at that moment.
			Runnable after = callback;
			if (after != null) after.run();
		});
	}
}
