/*
 * Export task that feeds each output line to OutputLineParser, with an ExportOutputHandler bound
 * to this task as the listener. It starts the pending count at one per work item.
 */
package t3.utils.export.task;

import java.util.Map;

import org.pmw.tinylog.Logger;

import app.mongo.tools.OptionName;
import t3.tools.OutputLineListener;
import t3.tools.OutputLineParser;
import t3.tools.ToolOptions;
import t3.utils.jobs.CompositeJob;

public class ExportLineParser extends ExportTask {

	private final boolean archive;
	final boolean uncompressed;
	public ExportLineParser(ToolOptions options, CompositeJob job, Map workItems) {
		super(options, job, workItems);
		this.archive = options.isSet(OptionName.ARCHIVE);
		this.uncompressed = !options.isSet(OptionName.GZIP);
		pendingCount.set(workItems.size());
	}

	private final OutputLineListener lineListener = new ExportOutputHandler(this);
	
	@Override
	protected void onLine(String msgl) {
		Logger.debug("Parsing new line: {0}", msgl);
		try {
			// Parse errors are logged as warnings and swallowed, so one unreadable line does not
			// stop later lines from being handled.
			OutputLineParser.parse(msgl, lineListener);
		} catch (Exception e) {
			Logger.warn(e, "Parsing output {0}", msgl);
		}
	}
}
