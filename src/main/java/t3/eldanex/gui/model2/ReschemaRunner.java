package t3.eldanex.gui.model2;

import java.io.File;

import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;
import t3.utils.transfer.task.source.RowSource;

/**
 * Runs one reschema unit (see {@link ToolbarPanel}).
 */
final class ReschemaRunner {

	private ReschemaRunner() {
	}

	/**
	 * Writes the targets of one unit: every document of the source (at most 1000 with the row limit
	 * flag) goes through the unit's transformations; the log goes to the file. Returns the number of
	 * source documents read.
	 */
	static long run(ExportPlan plan, File log) {
		DataSource source = plan.getSource();
		// The wrapper is closed together with the sink in the finally block, including on failure.
		ConnectionWrapper connection = ConnectionFactory.wrap(source.getConnection());
		// The unit's progress is the count of source documents read, kept here.
		RowProgressListener progress = new RowProgressListener() {
			@Override
			public void skipRows(int count) {
			}

			@Override
			public void setRowCount(int count) {
			}
		};
		Sink sink = plan.createExport(log);
		// The sink is opened before the source, so it is closed even when opening the source
		// throws.
		sink.open();
		long read = 0;
		try (RowSource documents = source.openView(connection.getConnection(), true)) {
			documents.open();
			while (documents.hasNext()) {
				sink.writeDocument(documents.next(), progress);
				// Counted after the write, so a document whose write throws is not counted; the
				// exception reaches runUnits.
				read++;
			}
			sink.finish(progress);
		} finally {
			sink.close();
			connection.close();
		}
		return read;
	}
}
