/*
 * Shows an information dialog for the device-code sign-in on the application window's shell, with
 * Cancel as its only button. It replaces MessageDialog's message area with its own layout: the
 * optional icon, the message in an SWT Link so it can carry anchor markup, and a read-only text
 * field holding the user code next to a toolbar copy button. The copy button gets the dialog
 * itself through CopyCodeListener, which reads the final userCode field when clicked.
 */
package t3.common.oidc;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Dialog displayed to user with the user code to redirect to the verification URL in browser to authenticate.
 */
class DeviceCodeDialog extends MessageDialog {

    final String userCode;

    public DeviceCodeDialog(String dialogMessage, String userCode) {
        // The null argument is the title image; INFORMATION decides the icon getImage returns
        // below, and the trailing 0 makes the single Cancel button the default.
        super(AppWindow.getShell(), "Browser authentication needed", null, dialogMessage, MessageDialog.INFORMATION, new String[]{IDialogConstants.CANCEL_LABEL}, 0);
        this.userCode = userCode;
    }

    /**
     * Captures MessageDialog.createMessageArea and adds the user code with the copy button.
     *
     * @param composite dialog area
     * @return area with user code text and copy button
     */
    @Override
    protected Control createMessageArea(Composite composite) {
        // Rebuilds the icon label itself, because this override does not call the superclass
        // method that would otherwise create it; imageLabel is the inherited field.
        Image image = getImage();
        if (image != null) {
            imageLabel = new Label(composite, SWT.NULL);
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
            GridDataFactory.fillDefaults()
                    .align(SWT.CENTER, SWT.BEGINNING)
                    .applyTo(imageLabel);
        }
        // With a null message neither the code field nor the copy button is built, so the user
        // code appears only when a message was given.
        if (message != null) {
            Composite container = new Composite(composite, SWT.NONE);
            // The width hint sets the preferred width to the dialog's minimum message-area width,
            // converted from dialog units to pixels.
            container.setLayoutData(GridDataBuilder.newBuilder()
                    .span(4, 1)
                    .grab(true, false)
                    .hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT)
                    .build());

            GridLayout rowLayout = GridLayoutBuilder.newDefaultBuilder().build();
            container.setLayout(rowLayout);

            Link messageLink = new Link(container, getMessageLabelStyle());
            messageLink.setText(message);
            messageLink.setLayoutData(GridDataBuilder.newBuilder()
                    .span(4, 1)
                    .grab(true, false)
                    .build());

            SwtUtils.applyDefaults(messageLink);

            Composite codeContainer = new Composite(container, SWT.NONE);
            codeContainer.setLayoutData(GridDataBuilder.newFillBuilder()
                    .span(4, 4)
                    .grab(true, false)
                    .build());

            codeContainer.setLayout(GridLayoutBuilder.newBuilder()
                    .margins(0, 0)
                    .numColumns(2)
                    .equalWidth(false)
                    .build());

            // The field is not editable but can still be selected, so the code can also be copied
            // by hand; the accessible name lets screen readers identify it.
            Text codeText = new Text(codeContainer, SWT.BORDER);
            codeText.setText(userCode);
            codeText.setEditable(false);
            AccessibilityUtil.addName(codeText, "OIDC_DEVICE_USER_CODE_TEXT");
            codeText.setLayoutData(GridDataBuilder.newBuilder()
                    .grab(true, true)
                    .build());

            // The toolbar comes from ToolBarFinder instead of being created here; the cast and the
            // next line assume it returns a non-null ToolBar.
            ToolBar codeToolBar = (ToolBar) ToolBarFinder.instance.findIn(codeContainer);
            codeToolBar.setLayoutData(GridDataBuilder.newFillBuilder().grab(false, false).build());
            ToolItem copyCodeBtn = new ToolItem(codeToolBar, SWT.PUSH);
            copyCodeBtn.setImage(IconRegistry.getImage(IconKey.Copy));
            copyCodeBtn.setToolTipText("Copy Code");
            copyCodeBtn.addSelectionListener(new CopyCodeListener(this));
        }
        // Returns the parent composite it was given, not the new container.
        return composite;
    }

}
