package app.utils;

/**
 * Hears about changes of a {@link ChangeSource} it was added to.
 */
public interface ChangeObserver {

	/**
	 * @param source the object that changed.
	 */
	void onChanged(Object source);
}
