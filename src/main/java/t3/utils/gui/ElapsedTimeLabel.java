/*
 * Right-aligned label that shows a query's duration, with a tooltip rebuilt from the current and
 * previous run times whenever either changes. init must be called before any setter, because the
 * inner label is created there and the setters use it. reset can clear both times before showing a
 * new duration.
 */
package t3.utils.gui;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows how long the last query took; the tooltip tells when it ran (and when the one before).
 */
public class ElapsedTimeLabel extends Composite {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private Label label;
	private LocalDateTime time;
	private LocalDateTime previousTime;

	public ElapsedTimeLabel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Builds the label; returns this.
	 */
	public ElapsedTimeLabel init() {
		setLayout(new FillLayout());
		label = new Label(this, SWT.RIGHT);
		label.setToolTipText("Query time");
		return this;
	}

	public void setDuration(Duration duration) {
		label.setText(format(duration));
		// Lays out the parent and its descendants again so the container resizes to the new text
		// width.
		getParent().layout(true, true);
	}

	public void setTime(LocalDateTime time) {
		this.time = time;
		updateToolTip();
	}

	public void setPreviousTime(LocalDateTime previousTime) {
		this.previousTime = previousTime;
		updateToolTip();
	}

	/**
	 * Shows the duration; keepTimes false forgets when the queries ran.
	 */
	public void reset(Duration duration, boolean keepTimes) {
		if (!keepTimes) {
			time = null;
			previousTime = null;
			updateToolTip();
		}
		setDuration(duration);
	}

	private void updateToolTip() {
		StringBuilder sb = new StringBuilder("Query time");
		if (time != null) {
			sb.append("\nRun at ").append(TIME.format(time));
		}
		if (previousTime != null) {
			sb.append("\nPrevious run at ").append(TIME.format(previousTime));
		}
		label.setToolTipText(sb.toString());
	}

	static String format(Duration duration) {
		long millis = duration.toMillis();
		if (millis < 1000) {
			// Under a second the result has three decimals, e.g. 250 ms gives "0.250s".
			return String.format("%.3fs", millis / 1000.0);
		}
		long seconds = duration.getSeconds();
		// Under a minute the result has one decimal, e.g. 12345 ms gives "12.3s"; otherwise whole
		// minutes and zero-padded seconds, e.g. 125 s gives "2m 05s".
		return seconds < 60 ? String.format("%.1fs", millis / 1000.0) : String.format("%dm %02ds", seconds / 60, seconds % 60);
	}
}
