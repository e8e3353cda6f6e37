package t3.utils.gui;

import java.time.Duration;

/**
 * Shows the time left until a scheduled run.
 */
public interface CountdownView {

	/**
	 * @param remaining time left
	 * @param finished true when the countdown has ended
	 */
	void updateCountdown(Duration remaining, boolean finished);
}
