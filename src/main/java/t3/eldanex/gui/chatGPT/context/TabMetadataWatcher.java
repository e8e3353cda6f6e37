/*
 * Listens for AiHelperService tab metadata updates and passes each one to an AttachedTabSelection
 * on the SWT UI thread. Updates go through a PendingTabSlot, and a drain is scheduled only when
 * offer returns true; a retry check in the finally block can schedule another drain. Listening
 * starts only after subscribe is called. close runs once: it unregisters the listener and closes
 * the slot, and a drain calls close itself once the enabled supplier returns false.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import t3.mcp.tabs.AiHelperService;
import t3.mcp.tabs.GeneratedTarget;
import t3.utils.swt.SwtUtils;

final class TabMetadataWatcher implements AutoCloseable {
private final AttachedTabSelection metadataSink;
private final Supplier enabledSupplier;
private final PendingTabSlot metadataQueue = new PendingTabSlot();
private final AtomicBoolean closed = new AtomicBoolean(false);
/**
 * Kept in one field so removeUpdateListener receives the same instance that was added.
 */
private final Consumer metadataListener = (Consumer<GeneratedTarget>) this::onMetadataUpdate;

TabMetadataWatcher(AttachedTabSelection metadataSink, Supplier enabledSupplier) {
	this.metadataSink = metadataSink;
	this.enabledSupplier = enabledSupplier;
}

void subscribe() {
	if (closed.get()) {
		return;
	}
	AiHelperService.getInstance().addUpdateListener(metadataListener);
}

@Override
public void close() {
	if (!closed.compareAndSet(false, true)) {
		return;
	}
	AiHelperService.getInstance().removeUpdateListener(metadataListener);
	metadataQueue.close();
}

private void onMetadataUpdate(GeneratedTarget target) {
	if (closed.get()) {
		return;
	}
	if (metadataQueue.offer(target)) {
		drainQueue();
	}
}

private void drainQueue() {
	SwtUtils.asyncExec(() -> {
		try {
			// Checked on the UI thread at drain time, so disabling the feature stops the watcher
			// on the next update.
			if (closed.get() || !(Boolean) enabledSupplier.get()) {
				close();
				return;
			}
			GeneratedTarget target = metadataQueue.take();
			if (target != null) {
				try {
					metadataSink.updateDescriptor(target);
				} catch (Exception e) {
					Logger.error(e, "Failed to handle tab metadata update");
				}
			}
		} finally {
			if (!closed.get() && metadataQueue.retry()) {
				drainQueue();
			}
		}
	});
}

}
