package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The application-wide busy indicator: while spinning every window shows the busy cursor; when it
 * stops, the cursor is restored after the fade delay.
 */
public final class ProgressIndicator {

	public static final ProgressIndicator INSTANCE = new ProgressIndicator();

	private volatile boolean spinning;
	private volatile int fadeDelay;

	private ProgressIndicator() {
	}

	public boolean isSpinning() {
		return spinning;
	}

	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
		Display display = Display.getDefault();
		// Runs after the caller's current UI work, so a fade delay set right after this call applies.
		display.asyncExec(() -> {
			// The value captured at the call decides which branch runs, but apply reads the field.
			// When the state is toggled quickly, the last value set wins, also after the fade
			// delay.
			if (spinning) {
				apply(display);
			} else {
				display.timerExec(fadeDelay, () -> apply(display));
			}
		});
	}

	public void setFadeDelay(int millis) {
		// Negative delays count as 0.
		this.fadeDelay = Math.max(0, millis);
	}

	private void apply(Display display) {
		if (display.isDisposed()) {
			return;
		}
		// Only the shells open when this runs get the cursor.
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed()) {
				shell.setCursor(spinning ? display.getSystemCursor(SWT.CURSOR_APPSTARTING) : null);
			}
		}
	}
}
