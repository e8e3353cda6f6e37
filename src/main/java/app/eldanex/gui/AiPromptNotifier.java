/*
 * Keeps a list of AI prompt listeners that other code adds and removes, and delivers each
 * AiHelperMessage to all of them. Delivery happens at once through notifyListeners, or later
 * through dispatchAsync. The list is the only shared state, and every access to it locks the list
 * itself.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import eldanex.gui.chatGPT.AiHelperMessage;
import t3.utils.swt.SwtUtils;

/**
 * Notifies the registered AI prompt listeners.
 */
final class AiPromptNotifier {
    private final List listeners = new ArrayList<>();

    void addListener(Consumer listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    void removeListener(Consumer listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    void dispatchAsync(AiHelperMessage message) {
        SwtUtils.runAsync(() -> this.notifyListeners(message));
    }

    void notifyListeners(AiHelperMessage message) {
        final List listenersCopy;

        // The list is copied under the lock and the listeners run outside it, so a listener can
        // add or remove listeners without a ConcurrentModificationException, and no lock is held
        // while foreign code runs.
        synchronized (this.listeners) {
            listenersCopy = new ArrayList<>(this.listeners);
        }

        for (Object listener : listenersCopy) {
            try {
                ((Consumer) listener).accept(message);
            } catch (Throwable ignored) {
                Logger.error(ignored, "Error notifying AI prompt listener");
            }
        }
    }
}
