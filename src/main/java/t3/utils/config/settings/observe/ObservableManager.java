package t3.utils.config.settings.observe;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.widgets.Widget;

/**
 * A settings holder that tells listeners about changed values through its
 * {@link PropertyChangeSupport}; the property names are the settings' keys.
 */
public interface ObservableManager {

	PropertyChangeSupport getPropertyChangeSupport();

	/** Tells the listeners, unless old and new value are equal. */
	default void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// PropertyChangeSupport skips an event only when both values are non-null and equal; two
		// nulls still notify.
		getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	default void addListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	/** Adds the listener until the owner widget is disposed. */
	default void addListener(PropertyChangeListener listener, Widget owner) {
		addListener(listener);
		// The listener is removed only when the widget is disposed; removing it earlier leaves the
		// dispose hook, which then removes nothing.
		owner.addDisposeListener(e -> removeListener(listener));
	}

	/** Adds the listener for one property until the owner widget is disposed. */
	default void addListener(String propertyName, PropertyChangeListener listener, Widget owner) {
		getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
		// A listener added for one property must be removed by name; the plain removeListener does
		// not take it off.
		owner.addDisposeListener(e -> getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener));
	}

	default void removeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}
}
