/*
 * Builds a warning dialog for an expired licence or trial, taking every title and message from the
 * editionLicense flag. The body is a wrapping link text whose anchor points at the licence manager
 * address. Buy launches the purchase page itself and closes with BUY_ID, while OK and Cancel go to
 * the default JFace handling, which closes with their standard return codes.
 */
package t3.common.license.dialogs;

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
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Tells that the licence or the trial has expired. OK ("Manage License") leads to the licence
 * preferences, Cancel ("Close") closes the window, and "Buy License" opens the shop and returns
 * {@link #BUY_ID}, after which the caller asks again.
 */
public class LicenseDialog extends Dialog {

	/**
	 * CLIENT_ID is the first id JFace leaves to subclasses, so BUY_ID cannot clash with OK_ID or
	 * CANCEL_ID.
	 */
	public static final int BUY_ID = IDialogConstants.CLIENT_ID;

	private final boolean editionLicense;

	/**
	 * @param editionLicense whether the expired licence is a bought edition (else a trial)
	 */
	public LicenseDialog(Shell parentShell, boolean editionLicense) {
		super(parentShell);
		this.editionLicense = editionLicense;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(editionLicense ? "License expired" : "Trial expired");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().numColumns(2).margins(20, 20, 20, 10).spacing(15, 10).build());
		new Label(area, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationWarning));
		Label title = new Label(area, SWT.NONE);
		title.setFont(FontUtil.getFont(AppFont.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, parent.getDisplay()));
		title.setText(editionLicense ? "Your license has expired" : "Your trial has expired");
		// Empty filler for the first column of the two-column grid, so the message sits under the
		// title in the second column.
		SwtUtils.createLabel(area);
		Link text = new Link(area, SWT.WRAP);
		text.setLayoutData(GridDataBuilder.create().grab(true, false).hint(420, SWT.DEFAULT).build());
		// With editionLicense false, for example, this reads "Your <product> trial has ended. Buy
		// a license in the License Manager, then enter it in the license preferences.", where the
		// anchor text becomes the link.
		text.setText((editionLicense
				? "Your " + PermissionChecker.getProductName() + " license has expired. Renew it in the "
				: "Your " + PermissionChecker.getProductName() + " trial has ended. Buy a license in the ")
				+ "<a href=\"" + DocLinks.licenseManagerUrl + "\">License Manager</a>, then enter it in the license preferences.");
		SwtUtils.addLinkHandler(text);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, BUY_ID, "Buy License", false);
		// Passing true makes Manage License the default button, so pressing Enter chooses it.
		createButton(parent, IDialogConstants.OK_ID, "Manage License", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == BUY_ID) {
			Program.launch(DocLinks.PURCHASE_LICENSE.getUrl());
			// The return code is set before close so that open() hands BUY_ID back to the caller,
			// which can then show the dialog again.
			setReturnCode(BUY_ID);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}
}
