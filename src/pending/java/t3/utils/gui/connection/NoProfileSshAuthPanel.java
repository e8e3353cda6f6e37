/*
 * SSH settings panel used inside a connection dialog where no SSH profile can be created or
 * required, so it always reports its input as valid. It builds the generic SSH sections with both
 * the password and the private key fields shown. It keeps the owner's OK button enabled and asks
 * the owner to resize whenever the authentication mode changes.
 */
package t3.utils.gui.connection;

import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.ssh.keys.model.SshKey;
import t3.eldanex.gui.ssh.tunnel.SshSettings;
import t3.utils.gui.SshAuthTab;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;
import t3.utils.ssh.SshPanelBase;
import t3.utils.swt.SwtUtils;

/**
 * Panel including prompting the user for SSH credentials that will not be saved as part of a
 * {@link ConnectionDescriptor}
 */
class NoProfileSshAuthPanel extends SshPanelBase {

    final ConnectionDialog owner;

    /**
     * @param owner Panel's owner
     */
    NoProfileSshAuthPanel(ConnectionDialog owner, Composite parent, SshKey sshKey, SshSettings tunnelDefs, String password) {
        super(parent, sshKey, tunnelDefs, password);
        this.owner = owner;
    }

    @Override
    protected boolean isNewProfileAllowed() {
        return false;
    }

    @Override
    protected boolean isProfileRequired() {
        return false;
    }

    @Override
    protected String noProfileLabel() {
        return "No Profile";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void updateButtons() {
        // Detail fields are enabled only while SSH is on; this method never disables them.
        if (isSshEnabled(sshEnabledButton)) {
            enableFields(sshDetailsContainer);
        }

        if (!SwtUtils.isDisposed(owner.getButton(IDialogConstants.OK_ID))) {
            // isProfileRequired returns false, so OK is enabled whenever the button still exists.
            owner.getButton(IDialogConstants.OK_ID).setEnabled(!isProfileRequired());
        }
    }

    @Override
    protected void buildContents(Composite parentContainer) {
        genericSSHContainer(parentContainer);
        genericCredentials(parentContainer);
        genericAuthSelector(parentContainer, false);
        genericOptions(parentContainer);

        // Both the password and the private key field sets are shown once building is done.
        showAuthFields(parentContainer, AUTH_MODE.PASSWORD);
        showAuthFields(parentContainer, AUTH_MODE.PRIVATE_KEY);
    }

    @Override
    protected void onAuthModeChanged(AUTH_MODE authMode) {
        super.onAuthModeChanged(authMode);
        // Changing the mode changes which fields appear, so the owner dialog is refitted to its
        // content.
        owner.resizeToContent();
    }

    @Override
    protected Stream<SshAuthTab> getTabs() {
        // Lists the seven inputs that the base class handles as tabs.
        return Stream.of(
                hostInput, portInput, userInput, passwordInput, passphraseInput, privateKeyInput, localPortInput
        );
    }

}
