/*
 * Shows a resizable dialog with an icon and a message label in a two-column grid, above a
 * read-only details text that spans both columns, with OK and Cancel buttons. The controls are
 * built by createDialogArea during super.create(), and only after that does create fill them
 * through populateFields, which splits the text at its first newline. Subclasses can change the
 * details size hint and how the fields are filled.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with an icon, a one-line message and the details below it in a read-only text: the
 * first line of the text given is the message, the rest the details.
 */
public class DetailsDialog extends Dialog {

	private static final int DETAILS_WIDTH = 480;
	private static final int DETAILS_HEIGHT = 200;

	protected final String title;
	protected final String text;
	protected final Image image;

	protected Label messageLabel;
	protected StyledText styledText;

	public DetailsDialog(Shell parent, String title, String text, Image image) {
		super(parent);
		this.title = title;
		// A null text becomes empty, so populateFields can call indexOf without a null check.
		this.text = text == null ? "" : text;
		this.image = image;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	/**
	 * Size hint, in pixels, of the details text; a subclass may override it to make the details
	 * area larger or smaller.
	 */
	protected Point getDetailsSize() {
		return new Point(DETAILS_WIDTH, DETAILS_HEIGHT);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 10;
		area.setLayout(layout);
		Label icon = new Label(area, SWT.NONE);
		icon.setImage(image);
		messageLabel = new Label(area, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		styledText = new StyledText(area, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = getDetailsSize().x;
		data.heightHint = getDetailsSize().y;
		styledText.setLayoutData(data);
		styledText.setMargins(5, 5, 5, 5);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	public void create() {
		// super.create() is what builds the controls, so populating before it would find the label
		// and text still null.
		super.create();
		populateFields();
	}

	/**
	 * Puts the message and the details into the controls.
	 */
	protected void populateFields() {
		// For "Failed\n  trace line \n" the label gets "Failed" and the details "trace line"; with
		// no newline the whole text is the message and the details stay empty.
		int newline = text.indexOf('\n');
		messageLabel.setText(newline < 0 ? text : text.substring(0, newline));
		styledText.setText(newline < 0 ? "" : text.substring(newline + 1).strip());
	}
}
