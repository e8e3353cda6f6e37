package t3.utils.time;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import t3.utils.gui.CountdownView;

public class TimerScheduler {

	/**
	 * Maps each countdown task to its own Timer. CountdownTask treats presence in this map as
	 * "still running".
	 */
	static final Map scheduledTimers = new HashMap<>();

	/**
	 * Create a timer with a countdown task that will keep updating the display.
	 * Run it and remember the TimerTask and Timer in the Map.
	 *
	 * @param display    the display to update
	 * @param targetTime the target time
	 * @return the timer task
	 */
	public static TimerTask scheduleCountdown(CountdownView display, LocalDateTime targetTime) {

		// Create a timer that updates in a separate thread
		Timer timer = new Timer();
		CountdownTask task = new CountdownTask(targetTime, display);
		// Registered before scheduling, so the first tick already finds the task in the map.
		scheduledTimers.put(task, timer);
		// The first run comes after one second, then it repeats every second.
		timer.scheduleAtFixedRate(task, 1000, 1000); // every second

		return task;

	}

	private static final long TICK_MILLIS = 1000l;

	/**
	 * Cancel the timer that's related to this TimerTask.
	 *
	 * @param timerTask the timer task
	 */
	public static void cancelCountdown(TimerTask timerTask) {
		Timer timer = (Timer) scheduledTimers.get(timerTask);
		// An unknown or already cancelled task is ignored, so calling this twice is harmless.
		if (timer == null) {
			return;
		}
		timerTask.cancel();
		// Each countdown owns its own Timer thread, so cancelling the Timer ends that thread.
		timer.cancel();
		// After removal, any UI update still queued by CountdownTask is skipped.
		scheduledTimers.remove(timerTask);
	}

}
