package app.utils;

/**
 * Something whose changes can be observed.
 */
public interface ChangeSource {

	/**
	 * Adds an observer to be told by notifyObservers.
	 */
	void addObserver(ChangeObserver observer);

	/**
	 * The observer hears no later notifications.
	 */
	void removeObserver(ChangeObserver observer);

	/** Tells every observer that this object changed. */
	void notifyObservers();
}
