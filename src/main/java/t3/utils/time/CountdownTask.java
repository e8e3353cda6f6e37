/*
 * On each timer tick, measures the milliseconds from targetTime to now and hands that duration to
 * the display through SwtUtils.runInUiThread, unless TimerScheduler.cancelCountdown has already
 * removed the task from scheduledTimers.
 */
package t3.utils.time;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimerTask;

import t3.utils.swt.SwtUtils;
import t3.utils.gui.CountdownView;

/**
 * Updates the display with the time elapsed since the target time, while the task is still scheduled.
 */
class CountdownTask extends TimerTask {
	final LocalDateTime targetTime;
	final CountdownView display;

	CountdownTask(LocalDateTime targetTime, CountdownView display) {
		super();
		this.targetTime = targetTime;
		this.display = display;
	}

	@Override
	public void run() {

		// Both times use the same UTC offset, which cancels out in the difference: 10:00:05 minus
		// 10:00:00 gives 5000.
		long now = LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
		long ete = targetTime.toInstant(ZoneOffset.UTC).toEpochMilli();

		long diff = now - ete;
		final CountdownTask task = this;
		SwtUtils.runInUiThread(display, () -> {
			// Checked inside the callback, so a tick already queued when the task is cancelled
			// does not update the display.
			if (TimerScheduler.scheduledTimers.containsKey(task) == false) {
				return;
			}
			display.updateCountdown(Duration.ofMillis(diff), false);
		});

	}
}
