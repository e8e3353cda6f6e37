/*
 * Builds a fixed-size JFace dialog with an About tab and a License Agreement tab. The product name
 * and the icon variant both depend on the ROBO feature flag. The icon is loaded once in the
 * constructor and reused by createAboutPanel. JFace calls configureShell, createDialogArea,
 * createButtonsForButtonBar and getInitialSize while creating the dialog, so the panels are built
 * only then.
 */
package t3.utils.gui.connection;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.utils.DocLinks;
import app.utils.FeatureFlag;
import app.utils.PlatformUtils;
import app.utils.PermissionChecker;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.eula.EulaView;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.TabbedPanel;

@SuppressWarnings({ "unused", "deprecation" })
public class AboutDialog extends Dialog {
	
	protected Shell shell;

	// The platform product name, with " for MongoDB" appended unless the ROBO flag is on.
	private final String productName = PermissionChecker.getProductName() + (FeatureFlag.ROBO.isEnabled() ? "" : " for MongoDB");

	private final String appVersion;

	private final Image iconImage;

	public AboutDialog(Shell parentShell, String appVersion) {

		super(parentShell);

		this.appVersion = appVersion;

		iconImage = getIconImage();
	}
	
	private Image getIconImage() {

		boolean isCE = FeatureFlag.ROBO.isEnabled();

		// On Windows with the flag off the full path is "t3/eldanex/icons/windows/256.png"; on a
		// Mac with the flag on it is "t3/eldanex/icons/mac/256-ce.png".
		String path = "/256" + (isCE ? "-ce" : "") + ".png";

		return ImageUtils.getImage("t3/eldanex/icons/" + (PlatformUtils.isMac() ? "mac" : "windows") + path);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		
		super.configureShell(newShell);
		
	    newShell.setText("About " + productName);
	}


    @Override
	protected Control createDialogArea(Composite parent) {

	  Composite client = (Composite) super.createDialogArea(parent);

	  client.setLayout(GridLayoutBuilder.create().margins(10, 10).build());

	  TabbedPanel tabs = new TabbedPanel(client, false);

	  tabs.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());

	  tabs.addTab("About", createAboutPanel(tabs));

	  tabs.addTab("License Agreement", createLicensePanel(tabs));

	  return client;
	}

    @Override
    protected boolean isResizable() {
    	return false;
    }
    
	private Composite createAboutPanel(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);

		composite.setLayout(GridLayoutBuilder.create().numColumns(1).equalWidth(false).build());

		Label imageLabel = new Label(composite, SWT.NONE);
		imageLabel.setImage(iconImage);
		imageLabel.setLayoutData(GridDataBuilder.create().alignment(SWT.CENTER, SWT.FILL).build());

		Label versionLabel = new Label(composite, SWT.CENTER | SWT.WRAP);
		versionLabel.setLayoutData(GridDataBuilder.create().alignment(SWT.CENTER, SWT.BOTTOM).build());
		// Ampersands are doubled because an SWT Label treats a single one as a mnemonic marker.
		versionLabel.setText(Strings.nullToEmpty(productName).replaceAll("&", "&&") + " " + appVersion);
		
		Link link = new Link(composite, SWT.None);
		String copyright = "© 2026 Example Corp";

		// Only with the ROBO flag off does the text carry a license anchor; AboutLinkListener
		// receives the link's selections.
		if (FeatureFlag.ROBO.isEnabled()) {

			link.setText(copyright);

		} else {

			String text = copyright + " " + "<a href=\"#internal-link\">"+DocLinks.licenseLabel+"</a>";

			link.setText(text);
		}

		link.setLayoutData(GridDataBuilder.createHorizontal().grab(true, false).alignment(SWT.CENTER, SWT.CENTER).build());
		
		link.addSelectionListener(new AboutLinkListener(this));
		return composite;
	}
	
	private Composite createLicensePanel(Composite parent) {

		Composite composite = new Composite(parent, SWT.None);

		composite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());

		composite.setLayout(GridLayoutBuilder.create().numColumns(2).equalWidth(false).build());

		
		// The shared EulaView instance fills the two-column composite.
		EulaView.getInstance().createContent(composite);

		return composite;
	}


    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    	
    	createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
    
    @Override
    protected Point getInitialSize() {

    	// Base size is 600 wide, and 450 high on a Mac or 475 elsewhere, converted by SwtUtils
    	// before use; the dialog cannot be resized from there.
    	int height = PlatformUtils.isMac() ? 450 : 475;

    	return new Point(SwtUtils.convertWidth(600), SwtUtils.convertHeight(height));
	}
}
