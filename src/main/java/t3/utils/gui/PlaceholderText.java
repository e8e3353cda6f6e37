/*
 * Wraps one SWT Text in a fill-layout composite and forwards focus, enabling, key listeners and
 * tooltips to it, so callers can treat the composite as the field. The placeholder is the Text's
 * native message, which is shown while the field is empty.
 */
package t3.utils.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field that shows a grey placeholder (hint) while it is empty.
 */
public class PlaceholderText extends Composite {

	private final Text text;
	private String placeholder;

	public PlaceholderText(Composite parent, String placeholder) {
		this(parent, placeholder, SWT.SINGLE | SWT.BORDER);
	}

	public PlaceholderText(Composite parent, String placeholder, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, style);
		setPlaceholder(placeholder);
	}

	public Text getTextControl() {
		return text;
	}

	/**
	 * The typed text; empty while the field is empty.
	 */
	public Optional<String> getTextValue() {
		String value = text.getText();
		// An empty field yields Optional.empty rather than an empty string; text made only of
		// whitespace still counts as a value.
		return value.isEmpty() ? Optional.empty() : Optional.of(value);
	}

	public void setText(String value) {
		// Null is turned into an empty string, which leaves the field empty.
		text.setText(value == null ? "" : value);
	}

	public void clear() {
		text.setText("");
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		// The field keeps the given value, possibly null, for restorePlaceholder, while the Text
		// gets an empty message in place of null.
		text.setMessage(placeholder == null ? "" : placeholder);
	}

	/**
	 * Shows the placeholder again (when the field is empty).
	 */
	public void restorePlaceholder() {
		setPlaceholder(placeholder);
	}

	/**
	 * Runs the callback whenever the text changes.
	 */
	public void addTextChangeListener(Runnable callback) {
		// Fires on every modification, including programmatic setText and clear.
		text.addModifyListener(e -> callback.run());
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		text.addKeyListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	@Override
	public boolean forceFocus() {
		return text.forceFocus();
	}

	@Override
	public boolean isFocusControl() {
		return text.isFocusControl();
	}

	@Override
	public void setToolTipText(String tip) {
		super.setToolTipText(tip);
		text.setToolTipText(tip);
	}
}
