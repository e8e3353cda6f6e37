/*
 * Static helpers that log an export unit's problem and mark the composite job as failed under one
 * fixed title, unless the job was already aborted.
 */
package t3.utils.export.task;

import org.pmw.tinylog.Logger;

import t3.utils.export.unit.ExportUnit;
import t3.utils.jobs.CompositeJob;

final class ExportFailureReporter {

	private static final String EXPORT_FAILED_TITLE = "Export Operation Failed";
	private static final String MISSING_TARGET_MESSAGE = "Export target is missing or invalid; open the task and choose the output location again";

	private ExportFailureReporter() {
	}

	/**
	 * Returns true only after reporting a missing destination, so the caller can skip the unit.
	 */
	static boolean skipIfNoDestination(ExportUnit unit, CompositeJob job) {
	    if (!unit.isDestinationMissing()) {
	        return false;
	    }
	    Logger.warn("Export unit {0} has no export destination and is skipped", unit.getName());
	    reportFailure(job, new Throwable(MISSING_TARGET_MESSAGE));
	    return true;
	}

	static void reportStartFailure(ExportUnit unit, CompositeJob job, RuntimeException e) {
	    Logger.warn(e, "Export unit {0} could not be started", unit.getName());
	    reportFailure(job, e);
	}

	private static void reportFailure(CompositeJob job, Throwable e) {
	    // An aborted job is left alone, so failures that follow an abort are not reported as job
	    // failures.
	    if (job.isAborted()) {
	        return;
	    }
	    job.fail(EXPORT_FAILED_TITLE, e);
	}
}
