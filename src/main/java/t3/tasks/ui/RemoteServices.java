package t3.tasks.ui;

import java.util.concurrent.Executor;

import app.lens.AggregationTaskConverter;
import app.lens.RemoteSender;

/**
 * What the remote save of an aggregation works with: the converter, the sender (messages), where
 * its feedback and errors go, and the executor that notifies the outcome.
 */
record RemoteServices(AggregationTaskConverter converter, RemoteSender messages, RemoteSaveTarget errors,
		Executor notifier) {
}
