/*
 * Keeps one process-wide registry, created on the first getInstance call, that maps each SWT
 * control to a single named consumer. dispatch walks every entry and drops entries whose control
 * is disposed. It then calls each consumer whose name equals the key, passing the data. Because
 * the map is keyed by control, a second register with the same control replaces that control's
 * earlier listener.
 */
package t3.utils.gui.panels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Control;

/**
 * Simple in memory event bus for notifications, keyed by the control that
 * registered the listener.
 */
public class NotificationRegistry {
    private static NotificationRegistry instance;
    /**
     * Raw map from Control to a Pair of name and Consumer.
     */
    Map listeners = new HashMap<>();

    NotificationRegistry() {}

    public static NotificationRegistry getInstance() {
        if (instance == null) {
            instance = new NotificationRegistry();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void register(Control control, String name, Consumer consumer) {
        // put overwrites, so one control holds at most one listener.
        listeners.put(control, new Pair<>(name, consumer));
    }

    @SuppressWarnings("unchecked")
    public void dispatch(String key, Object data) {
        Iterator listenerIter = listeners.entrySet().iterator();
        while(listenerIter.hasNext()) {
            var l = (Map.Entry) listenerIter.next(); 
            if (((Control) l.getKey()).isDisposed()) {
                // Removing through the iterator keeps the loop valid. Consumers must not call
                // register during dispatch, because changing the HashMap mid-loop makes the
                // iterator throw ConcurrentModificationException.
                listenerIter.remove();
                continue;
            }
            
            // Names are compared by content, so any String with the same characters matches.
            if (Objects.equals(((Pair) l.getValue()).getFirst(), key)) {
                ((Consumer) ((Pair) l.getValue()).getSecond()).accept(data);
            }
        }
    }
    
    public void dispatch(String key) {
        // Consumers receive null as their data.
        dispatch(key, null);
    }
}
