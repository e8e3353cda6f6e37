/*
 * Applies mongodump's reported events to the jobs held by an `ExportLineParser`, finding each job
 * by an `ExportNames` key. It shares with the parser its work items, its count of pending items,
 * its compression flag, its document total and its failure. An item is completed, and the pending
 * count lowered, only while it is still running, so an item reported twice is counted once.
 */
package t3.utils.export.task;

import t3.tools.OutputLineListener;
import t3.utils.jobs.CompositeJob;

/**
 * Puts what mongodump's log reports on the jobs of an export: progress and the end of each
 * collection, of the users and roles and of the oplog; a failure ends the export.
 */
class ExportOutputHandler implements OutputLineListener {

	private final ExportLineParser parser;

	ExportOutputHandler(ExportLineParser parser) {
		this.parser = parser;
	}

	private CompositeJob item(String key) {
		// Returns null for an unknown key, and every caller then leaves that event's job
		// untouched.
		return parser.workItems.get(key);
	}

	@Override
	public void onCollectionStart(String database, String collection, String target) {
		CompositeJob job = item(ExportNames.collectionKey(database, collection));
		if (job != null) {
			job.setStatus("Writing to " + target);
		}
	}

	@Override
	public void onCollectionProgress(String database, String collection, long done, long total) {
		CompositeJob job = item(ExportNames.collectionKey(database, collection));
		if (job != null) {
			job.setProgress(done, total);
		}
	}

	@Override
	public void onCollectionDone(String database, String collection, long documents) {
		// The documents are added to the total even when no job matches the collection.
		parser.addDocuments(documents);
		CompositeJob job = item(ExportNames.collectionKey(database, collection));
		if (job != null && job.isRunning()) {
			job.setProgress(documents, documents);
			// Without the parser's uncompressed flag, the status gains ", compressed", such as
			// "120 document(s), compressed".
			job.setStatus(documents + " document(s)" + (parser.uncompressed ? "" : ", compressed"));
			job.complete();
			parser.pendingCount.decrementAndGet();
		}
	}

	@Override
	public void onUsersAndRolesDone(String database) {
		done(item(ExportNames.usersAndRolesKey(database)));
	}

	@Override
	public void onOplogDone(long entries) {
		CompositeJob job = item(ExportNames.oplogKey());
		if (job != null) {
			job.setStatus(entries + " oplog entries");
		}
		done(job);
	}

	private void done(CompositeJob job) {
		if (job != null && job.isRunning()) {
			job.complete();
			parser.pendingCount.decrementAndGet();
		}
	}

	@Override
	public void onFailed(String error) {
		// Only records the error on the parser; the jobs are not failed here.
		parser.failed(error);
	}

	@Override
	public void onMessage(String message) {
		// Each message replaces the export job's previous status.
		parser.job.setStatus(message);
	}
}
