/*
 * Keeps one process-wide set of subscribers in a copy-on-write list, so publish walks a snapshot
 * and a subscriber can unsubscribe while an event is being delivered without disturbing the loop.
 */
package t3.eldanex.gui.index;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Passes index manager events to every open index manager tab. */
public final class IndexEventBus {

	private static final IndexEventBus INSTANCE = new IndexEventBus();

	private final List<Consumer<IndexTabEvent>> subscribers = new CopyOnWriteArrayList<>();

	public static IndexEventBus getInstance() {
		return INSTANCE;
	}

	public void subscribe(Consumer<IndexTabEvent> subscriber) {
		subscribers.add(subscriber);
	}

	public void unsubscribe(Consumer<IndexTabEvent> subscriber) {
		subscribers.remove(subscriber);
	}

	/**
	 * Delivery runs on the caller's thread in subscription order, and an exception thrown by one
	 * subscriber stops delivery to the rest.
	 */
	public void publish(IndexTabEvent event) {
		for (Consumer<IndexTabEvent> subscriber : subscribers) {
			subscriber.accept(event);
		}
	}
}
