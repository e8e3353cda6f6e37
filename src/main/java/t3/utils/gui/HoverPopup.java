package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A small popup with a text (and optionally a title, a refresh link and a close link) shown next
 * to a control: hover information, statistics, or a validation error.
 */
public class HoverPopup {

	private final Shell shell;
	private final Label text;
	private final Runnable onClose;
	private Point location;

	/**
	 * @param location where the popup opens (display coordinates)
	 * @param parent the shell the popup belongs to
	 * @param anchor the control the popup describes
	 * @param reload run by the refresh link (no link when null or showRefresh is false)
	 * @param onClose run when the popup closes itself (close link or {@link #close()})
	 * @param showRefresh whether to offer the refresh link
	 * @param showClose whether to offer the close link
	 * @param title bold first line, or null
	 */
	public HoverPopup(Point location, Shell parent, Control anchor, Runnable reload, Runnable onClose, boolean showRefresh,
			boolean showClose, String title) {
		this.onClose = onClose;
		this.location = location;
		// ON_TOP keeps the popup above other windows; NO_FOCUS keeps it from taking the focus when
		// it is shown.
		shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER);
		shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// INHERIT_FORCE makes every child, labels and link included, paint on the info background.
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = 6;
		shell.setLayout(layout);
		if (title != null) {
			Label titleLabel = new Label(shell, SWT.NONE);
			titleLabel.setText(title);
			titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		}
		text = new Label(shell, SWT.WRAP);
		text.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The link row exists only when there is at least one link; refresh needs both the flag
		// and a reload.
		if ((showRefresh && reload != null) || showClose) {
			Link links = new Link(shell, SWT.NONE);
			links.setText((showRefresh && reload != null ? "<a href=\"refresh\">Refresh</a>" : "")
					+ (showRefresh && reload != null && showClose ? "  " : "") + (showClose ? "<a href=\"close\">Close</a>" : ""));
			links.addListener(SWT.Selection, e -> {
				// Any link other than refresh closes the popup.
				if ("refresh".equals(e.text)) {
					reload.run();
				} else {
					close();
				}
			});
		}
	}

	public void setText(String value) {
		// Calls after disposal are ignored.
		if (shell.isDisposed()) {
			return;
		}
		text.setText(value == null ? "" : value);
		// A hidden popup is sized when it is next shown.
		if (shell.isVisible()) {
			pack();
		}
	}

	public void setVisible(boolean visible) {
		if (shell.isDisposed()) {
			return;
		}
		if (visible) {
			pack();
		}
		shell.setVisible(visible);
	}

	private void pack() {
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Wider than 400 pixels, the popup is measured again at width 400, so the text wraps and
		// the popup grows taller.
		if (size.x > 400) {
			size = shell.computeSize(400, SWT.DEFAULT);
		}
		shell.setBounds(location.x, location.y, size.x, size.y);
	}

	public void setAccessibleName(String name) {
		// Each call adds another listener rather than replacing the earlier one.
		shell.getAccessible().addAccessibleListener(new org.eclipse.swt.accessibility.AccessibleAdapter() {
			@Override
			public void getName(org.eclipse.swt.accessibility.AccessibleEvent e) {
				e.result = name;
			}
		});
	}

	public boolean isShown() {
		return !shell.isDisposed() && shell.isVisible();
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	/**
	 * Closes the popup and runs its close callback.
	 */
	public void close() {
		// Disposes first, so the callback already sees isDisposed() true.
		dispose();
		if (onClose != null) {
			onClose.run();
		}
	}

	/**
	 * Unlike close, this does not run the close callback; calling it twice is harmless.
	 */
	public void dispose() {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}
}
