/*
 * Shows, and later closes, the dialog that tells the user where to enter the device code, running
 * both steps through SwtUtils.runOnDisplay.
 */
package t3.common.oidc;

import org.eclipse.jface.dialogs.Dialog;

import t3.utils.swt.SwtUtils;

public class DeviceCodePrompt {

    /**
     * Assigned inside the show callback; dismiss closes it only once it has been set.
     */
    private Dialog dialog;

    public void show(String verificationUri, String userCode, String providerName) {
        SwtUtils.runOnDisplay(() -> {
            // The verification URI appears as both the anchor target and its visible text.
            String message = "To complete authentication to " + providerName + ", please browse to "
                + "<a href=\"" + verificationUri + "\">" + verificationUri + "</a>" + " and type the following code:";
            dialog = new DeviceCodeDialog(message, userCode);
            dialog.open();
        });
    }

    public void dismiss() {
        SwtUtils.runOnDisplay(() -> {
            if (dialog != null) {
                dialog.close();
            }
        });
    }

}
