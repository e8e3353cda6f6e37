package app.utils.docsview;

/**
 * A toolbar button whose enabled state follows the view it is registered with.
 */
public interface ActionButton {

	/**
	 * Set by the view the button is registered with.
	 */
	void setEnabled(boolean enabled);
}
