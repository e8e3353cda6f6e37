/*
 * Shows notifications as borderless popups in the bottom right corner of a window, one at a time
 * through this single instance. The show overloads post the work to the SWT UI thread with
 * asyncExec. There open disposes the previous popup, builds the new one and places it, and
 * schedules it to close unless the notification is sticky.
 */
package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.panels.NotificationStyle;

/**
 * Shows notifications as small popups in the bottom right corner of a window.
 */
public final class MessageSeverity {

	public static final MessageSeverity INSTANCE = new MessageSeverity();

	/** How long a notification that is not sticky stays open. */
	private static final int CLOSE_DELAY_MS = 8000;
	private static final int WIDTH = 360;
	private static final int MARGIN = 16;

	/**
	 * The popup opened last; the next call to open disposes it first.
	 */
	private Shell open;

	private MessageSeverity() {
	}

	/**
	 * Shows the message over the shell (the active shell when null).
	 */
	public void show(Shell parent, NotificationStyle style, String message) {
		show(parent, new Notification(style, message));
	}

	public void show(Notification notification) {
		show(null, notification);
	}

	public void show(Shell parent, Notification notification) {
		Display display = Display.getDefault();
		// A disposed or missing parent falls back to the active shell, which may itself be null;
		// then the popup is a top-level shell placed on the primary monitor.
		display.asyncExec(() -> open(parent != null && !parent.isDisposed() ? parent : display.getActiveShell(), notification));
	}

	private void open(Shell parent, Notification notification) {
		if (open != null && !open.isDisposed()) {
			open.dispose();
		}
		Display display = Display.getDefault();
		Shell shell = parent != null ? new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL) : new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		// A notification without a style is shown as INFO.
		NotificationStyle style = notification.style() != null ? notification.style() : NotificationStyle.INFO;
		shell.setBackground(style.getBackgroundColor());
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = layout.marginHeight = 10;
		layout.horizontalSpacing = 8;
		shell.setLayout(layout);

		Label icon = new Label(shell, SWT.NONE);
		icon.setImage(IconRegistry.getImage(style.getIcon()));
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		Label text = new Label(shell, SWT.WRAP);
		String body = notification.title() != null ? notification.title() + "\n\n" + notification.message() : notification.message();
		text.setText(body == null ? "" : body);
		text.setForeground(style.getTextColor());
		GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Leaves 80 of the 360 pixels for the icon, the close button and the spacing.
		textData.widthHint = WIDTH - 80;
		text.setLayoutData(textData);

		Button close = new Button(shell, SWT.PUSH | SWT.FLAT);
		close.setText("\u00d7");
		close.setToolTipText("Close");
		close.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		close.addListener(SWT.Selection, e -> shell.dispose());

		if (notification.actionText() != null && notification.action() != null) {
			// Empty filler in the first column, so the action button, spanning two columns, lines
			// up under the text.
			new Label(shell, SWT.NONE);
			Button action = new Button(shell, SWT.PUSH);
			action.setText(notification.actionText());
			action.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			action.addListener(SWT.Selection, e -> {
				shell.dispose();
				notification.action().run();
			});
		}

		Point size = shell.computeSize(WIDTH, SWT.DEFAULT);
		Rectangle area = parent != null ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
		// With parent bounds at x 100 and y 50, 1000 by 800, and a 360 by 120 popup, the popup
		// goes to x 724 and y 714, 16 pixels from the right and bottom edges.
		shell.setBounds(area.x + area.width - size.x - MARGIN, area.y + area.height - size.y - MARGIN, size.x, size.y);
		shell.setVisible(true);
		open = shell;
		if (!notification.sticky()) {
			// The timer checks for disposal, since the user or a newer notification may already
			// have closed the popup within the 8 seconds.
			display.timerExec(CLOSE_DELAY_MS, () -> {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			});
		}
	}
}
