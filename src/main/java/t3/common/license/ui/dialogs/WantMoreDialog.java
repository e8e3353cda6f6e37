/*
 * A modal JFace dialog that shows a title and a wrapping text with a link, above two buttons.
 * Compare Editions opens the purchase page in the system browser and closes the dialog with
 * COMPARE_ID as its return code. Close goes through the default handling and ends with CANCEL_ID.
 */
package t3.common.license.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The limited edition's "Want More" toolbar button: tells that the other editions have more tools
 * and links to their feature overview. "Compare Editions" opens the shop page; nothing changes in
 * the program.
 */
public class WantMoreDialog extends Dialog {

	/**
	 * CLIENT_ID is the first id JFace leaves free for a dialog's own buttons, so it cannot clash
	 * with OK or CANCEL. It is package-visible, so code in this package can compare open()'s
	 * result to it.
	 */
	static final int COMPARE_ID = IDialogConstants.CLIENT_ID;

	public WantMoreDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Want more?");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().numColumns(1).margins(20, 20, 20, 10).spacing(15, 10).build());
		Label title = new Label(area, SWT.NONE);
		title.setFont(FontUtil.getFont(AppFont.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, parent.getDisplay()));
		title.setText("Get more out of " + PermissionChecker.getProductName());
		Link text = new Link(area, SWT.WRAP);
		// The width hint of 420 makes the wrapping link break its text into lines instead of
		// widening the dialog to fit one long line.
		text.setLayoutData(GridDataBuilder.create().grab(true, false).hint(420, SWT.DEFAULT).build());
		text.setText("The other editions add tools such as the aggregation editor, SQL queries and migration, "
				+ "schema analysis, data compare and sync, and data masking. See <a href=\""
				+ DocLinks.LEARN_MORE.getUrl() + "\">what each edition offers</a>.");
		SwtUtils.addLinkHandler(text);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Passing true makes Compare Editions the default button, the one Enter presses.
		createButton(parent, COMPARE_ID, "Compare Editions", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The default Dialog handling acts only on the OK and CANCEL ids, so the client id is
		// handled here and must close the dialog itself.
		if (buttonId == COMPARE_ID) {
			Program.launch(DocLinks.PURCHASE_LICENSE.getUrl());
			setReturnCode(COMPARE_ID);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}
}
