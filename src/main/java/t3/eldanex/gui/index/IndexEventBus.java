package t3.eldanex.gui.index;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Passes index manager events to every open index manager tab. */
public final class IndexEventBus {

	private static final IndexEventBus INSTANCE = new IndexEventBus();

	private final List<Consumer<ChatTab>> subscribers = new CopyOnWriteArrayList<>();

	public static IndexEventBus getInstance() {
		return INSTANCE;
	}

	public void subscribe(Consumer<ChatTab> subscriber) {
		subscribers.add(subscriber);
	}

	public void unsubscribe(Consumer<ChatTab> subscriber) {
		subscribers.remove(subscriber);
	}

	public void publish(ChatTab event) {
		for (Consumer<ChatTab> subscriber : subscribers) {
			subscriber.accept(event);
		}
	}
}
