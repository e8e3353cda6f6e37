package t3.eldanex.gui.index;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Passes index manager events to every open index manager tab. */
final class IndexEventBus {

	private static final IndexEventBus INSTANCE = new IndexEventBus();

	private final List<Consumer<ChatTab>> subscribers = new CopyOnWriteArrayList<>();

	static IndexEventBus getInstance() {
		return INSTANCE;
	}

	void subscribe(Consumer<ChatTab> subscriber) {
		subscribers.add(subscriber);
	}

	void unsubscribe(Consumer<ChatTab> subscriber) {
		subscribers.remove(subscriber);
	}

	void publish(ChatTab event) {
		for (Consumer<ChatTab> subscriber : subscribers) {
			subscriber.accept(event);
		}
	}
}
