/*
 * Runs every registered Runnable, in the order added, on the thread that calls notifyUpdate.
 */
package app.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners that something was updated.
 */
public class UpdateNotifier {

	/**
	 * Copy-on-write, so a listener may register or unregister during notifyUpdate; the running
	 * pass keeps its snapshot.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	public void notifyUpdate() {
		listeners.forEach(Runnable::run);
	}
}
