/*
 * Shows at most one inline info or warning message above an anchor control. It only touches
 * widgets when the visible state actually changes. update builds a StatusMessage from the current
 * connection and container, and apply diffs it against the last applied message via
 * VisibilityChange to hide, show, switch or retext labels. At most one label per kind is kept,
 * created on first need and reused afterwards.
 */
package app.utils.docsview;

import java.util.function.Supplier;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentContainer;
import t3.utils.gui.panels.MessageComposite;

/**
 * Manages inline info/warning message labels.
 */
final class InlineMessageManager {

	/**
	 * Queried on every update and cast to MongoServerConnection.
	 */
	private final Supplier connectionSupplier;
	/**
	 * Last applied message; the next message is compared against it to pick the change.
	 */
	private StatusMessage currentMessage = StatusMessage.NONE;
	private t3.utils.gui.panels.MessageComposite infoLabel;
	private t3.utils.gui.panels.MessageComposite warningLabel;


	InlineMessageManager(Supplier connectionSupplier) {
		this.connectionSupplier = connectionSupplier;
	}


	/** Updates inline labels for the given container. */
	void update(DocumentContainer container, Control anchor) {
		apply(MaskingHelpers.createOpenAction((MongoServerConnection) connectionSupplier.get(), container), anchor);
	}


	/**
	 * Returns the first inline message label placed before the anchor among its siblings, otherwise the anchor control.
	 */
	Control labelBefore(Control anchor) {
		Composite parent = anchor.getParent();
		// Siblings are scanned in order and the scan stops at the anchor, so only labels placed
		// above it are returned.
		for (Control child :  parent.getChildren()) {
			if (child == anchor) break;
			if (child == infoLabel || child == warningLabel) return child;
		}
		return anchor;
	}


	private void apply(StatusMessage message, Control anchor) {
		VisibilityChange change = VisibilityChange.between(this.currentMessage, message);

		// Returning here also skips the layout pass and leaves currentMessage unchanged.
		if (change == VisibilityChange.UNCHANGED) return;

		switch(change) {
			case HIDE -> setLabelVisible(labelFor(this.currentMessage), false);
			case SHOW -> showMessage(message, anchor);
			// The old kind's label is hidden before the new kind's label is shown or created, so
			// both never show at once.
			case SWITCH -> { setLabelVisible(labelFor(this.currentMessage), false); showMessage(message, anchor); }
			// Only the text changes, on the label matching the new message's kind.
			case CHANGE_TEXT -> setText(labelFor(message), message.text());
			case UNCHANGED -> {}
		}
		// Use recursive layout so label height changes propagate to parent composite
		anchor.getParent().layout(true, true);
		// Recorded after the widgets change, so the next call diffs against what is on screen.
		this.currentMessage = message;
	}


	private void showMessage(StatusMessage message, Control anchor) {
		MessageComposite label = labelFor(message);
		// With no usable label of this kind a new one is built; otherwise the existing one is
		// retexted and made visible.
		if (t3.utils.swt.SwtUtils.isAbsent(label)) {
			createMessage(message, anchor);
		} else {
			setText(label, message.text());
			setLabelVisible(label, true);
		}
	}


	private static void setLabelVisible(MessageComposite label, boolean visible) {
		if (t3.utils.swt.SwtUtils.isAbsent(label)) return;
		label.setVisible(visible);
		// Must also toggle GridData.exclude — GridLayout ignores visibility alone
		((GridData) label.getLayoutData()).exclude = !visible;
	}


	private void createMessage(StatusMessage message, Control anchor) {
		t3.utils.gui.panels.MessageComposite label = new t3.utils.gui.panels.MessageComposite(anchor.getParent(), message.text(),
				message.isWarning() ? t3.utils.gui.panels.NotificationStyle.WARNING : t3.utils.gui.panels.NotificationStyle.INFO);
		// Placed directly above the anchor in sibling order, which is where labelBefore looks for
		// it.
		label.moveAbove(anchor);
		if (message.isWarning()) {
			warningLabel = label;
		} else {
			infoLabel = label;
		}
	}


	private MessageComposite labelFor(StatusMessage message) {
		return message.isWarning() ? warningLabel : infoLabel;
	}

	/** Replaces the text of a shown message. */
	private static void setText(MessageComposite label, String text) {
		if (t3.utils.swt.SwtUtils.isAbsent(label)) return;
		// The text widget is the second element of the composite's search entry; anything other
		// than a live Label is left untouched.
		Object control = label.getSearchEntry().getSecond();
		if (control instanceof org.eclipse.swt.widgets.Label textLabel && !textLabel.isDisposed()) {
			textLabel.setText(text);
		}
	}
}
