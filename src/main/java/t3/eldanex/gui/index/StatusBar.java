/*
 * A two-column strip: on the left a summary label sized to its text, and to its right a message
 * label that fills the remaining width. Both setters skip work once their label is disposed and
 * lay the bar out again so the new text is measured. Copy progress arrives through update, which
 * maps each copy phase onto the same three message kinds.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.DocumentMessages;
import t3.eldanex.gui.status.CopyPhase;

/** The line below the index tree: how many indexes and their total size, and the last operation's message. */
public class StatusBar extends Composite {

	private final Label summary;
	private final Label message;

	StatusBar(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		summary = new Label(this, SWT.NONE);
		summary.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		message = new Label(this, SWT.NONE);
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/** "3 indexes, 28.0 KB". */
	void showSummary(int count, Number totalSize) {
		if (!summary.isDisposed()) {
			// Only a count of exactly 1 is singular, so 0 reads "0 indexes".
			summary.setText(count + (count == 1 ? " index, " : " indexes, ") + formatSize(totalSize));
			layout(true);
		}
	}

	void showMessage(String text, StatusKind kind) {
		if (!message.isDisposed()) {
			// The switch has no default, so a new StatusKind constant will not compile here until
			// it is given a color.
			message.setForeground(getDisplay().getSystemColor(switch (kind) {
			case SUCCESS -> SWT.COLOR_DARK_GREEN;
			case ERROR -> SWT.COLOR_DARK_RED;
			case INFO -> SWT.COLOR_WIDGET_FOREGROUND;
			}));
			message.setText(DocumentMessages.format(text));
			layout(true);
		}
	}

	/** Shows how a copy of indexes into this tab's collection stands. */
	public void update(String text, CopyPhase phase) {
		showMessage(text, switch (phase) {
		case SUCCESS -> StatusKind.SUCCESS;
		case FAILED -> StatusKind.ERROR;
		case IN_PROGRESS, INFO -> StatusKind.INFO;
		});
	}

	void clear() {
		if (!message.isDisposed()) {
			// Only the message is cleared; the summary stays.
			message.setText("");
		}
	}

	static String formatSize(Number size) {
		// A null size counts as 0 bytes.
		double bytes = size == null ? 0 : size.doubleValue();
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB. For example, 28672
		// gives "28.0 KB", 1023 gives "1023 B" with no decimals, and anything past 1024 TB stays
		// in TB.
		while (bytes >= 1024 && unit < units.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return unit == 0 ? String.format("%.0f %s", bytes, units[unit]) : String.format("%.1f %s", bytes, units[unit]);
	}
}
