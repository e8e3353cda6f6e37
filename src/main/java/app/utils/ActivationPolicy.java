package app.utils;

/**
 * When the program asks for an active licence after the activation wizard.
 */
public final class ActivationPolicy {

	private ActivationPolicy() {
	}

	/**
	 * @return true unless the user is on a trial or holds an activated licence, and that licence
	 *         is in force
	 */
	public static boolean shouldActivate(boolean trialing, boolean activated, boolean editionInvalid, boolean none) {
		// No licence or an invalid edition always asks, even while trialing or activated.
		return none || editionInvalid || !(trialing || activated);
	}
}
