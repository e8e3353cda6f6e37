package t3.tasks.ui;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import app.lens.RemoteSender;

/**
 * What a remote save works with: whether saving may start now, the sender, where its feedback
 * goes, and the executor its outcome is handled on (the control's display).
 */
record SaveContext(BooleanSupplier saveEnabled, RemoteSender remoteSender, RemoteSaveTarget saveTarget,
		Executor callbackExecutor) {
}
