/*
 * Takes a pasted licence key and, on OK, checks the trimmed key with the validator, writes it as
 * UTF-8 to the licence file and then activates it through the permission checker. The dialog
 * closes only after all three steps succeed. A rejected key or a failed write shows a red message
 * under the text box and keeps the dialog open.
 */
package t3.common.license.dialogs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import app.utils.PermissionChecker;
import t3.common.license.impl.LicenseValidator;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Takes a legacy licence key. OK keeps the key in the licence file and puts it in force only when
 * it is genuine and has not expired; otherwise the dialog says so and stays open.
 */
public class ImportLicenseDialog extends Dialog {

	private Text keyText;
	private Label errorLabel;

	public ImportLicenseDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Import License");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().margins(15, 15, 15, 5).spacing(0, 10).build());
		new Label(area, SWT.NONE).setText("Paste your license key:");
		keyText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		keyText.setLayoutData(GridDataBuilder.create().grab(true, true).hint(420, 120).build());
		// The listener reads errorLabel, which is created just below; it runs only on later edits,
		// so the field is set by then, and it clears any earlier error as soon as the key changes.
		keyText.addModifyListener(e -> errorLabel.setText(""));
		errorLabel = new Label(area, SWT.WRAP);
		errorLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return area;
	}

	@Override
	protected void okPressed() {
		String key = keyText.getText().trim();
		if (!new LicenseValidator(key).isValid()) {
			errorLabel.setText("This license key is not valid or has expired.");
			// Lays the area out again so the wrapping label is resized for the message instead of
			// keeping the size it had while empty.
			errorLabel.getParent().layout(true, true);
			return;
		}
		Path file = PathUtils.getLicenseFilePath();
		try {
			// Creates the parent folder first, because writeString fails when it is missing; since
			// this runs only after validation, a rejected key never overwrites the stored licence
			// file.
			Files.createDirectories(file.getParent());
			Files.writeString(file, key, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.error(e, "Cannot write the license file");
			errorLabel.setText("The license could not be saved: " + e.getMessage());
			return;
		}
		// Reached only once the key has validated and been saved; super.okPressed then closes the
		// dialog with the OK return code.
		PermissionChecker.activateLicense();
		super.okPressed();
	}
}
