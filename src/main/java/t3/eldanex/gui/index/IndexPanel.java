package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.icons.IconRegistry;

/**
 * The notification area at the top of the main window: one bar per notification, each with its
 * message, its action and a close button. Without notifications the area takes no space.
 */
public class IndexPanel extends Composite {

	private final List<Notification> notifications = new ArrayList<>();

	public IndexPanel(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		refresh();
	}

	/** Shows the notification as a bar of its own; the same notification is shown once. */
	public void addNotification(Notification notification) {
		// Duplicates are judged by Notification's equals. A disposed panel ignores new
		// notifications.
		if (notification == null || notifications.contains(notification) || isDisposed()) {
			return;
		}
		notifications.add(notification);
		Composite bar = new Composite(this, SWT.NONE);
		// Four columns: icon, text, action link and close button.
		bar.setLayout(new GridLayout(4, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar.setBackground(notification.style().getBackgroundColor());
		Label icon = new Label(bar, SWT.NONE);
		icon.setImage(IconRegistry.getImage(notification.style().getIcon()));
		icon.setBackground(bar.getBackground());
		Label text = new Label(bar, SWT.WRAP);
		text.setText(notification.title() == null ? notification.message() : notification.title() + ": " + notification.message());
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setBackground(bar.getBackground());
		Link action = new Link(bar, SWT.NONE);
		action.setBackground(bar.getBackground());
		// Without action text or an action the link stays empty, so the close button keeps its
		// column.
		if (notification.actionText() != null && notification.action() != null) {
			action.setText("<a>" + notification.actionText() + "</a>");
			action.addListener(SWT.Selection, e -> notification.action().run());
		}
		Button close = new Button(bar, SWT.PUSH | SWT.FLAT);
		close.setText("\u00d7");
		close.setToolTipText("Dismiss");
		// Removing the last notification hides the whole area on refresh.
		close.addListener(SWT.Selection, e -> {
			notifications.remove(notification);
			bar.dispose();
			refresh();
		});
		refresh();
	}

	/** The notifications shown now, oldest first. */
	public List<Notification> getNotifications() {
		// A copy, so callers can't change what the panel holds.
		return new ArrayList<>(notifications);
	}

	/** Lays the area out again; without notifications it is hidden. */
	public void refresh() {
		if (isDisposed()) {
			return;
		}
		boolean empty = notifications.isEmpty();
		setVisible(!empty);
		((GridData) getLayoutData()).exclude = empty;
		layout(true, true);
		// The parent is laid out too, because the panel's height changes the space of its
		// siblings.
		getParent().layout(true, true);
	}
}
