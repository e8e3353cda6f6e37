/*
 * Dialog that edits one connection's SSL and SSH settings in two tabs, and can test them, save
 * them or reset them to the server's values. createDialogArea builds both panels, afterCreate
 * loads the connection's current settings into them, and the Test and Restore listeners call
 * testConnection and restoreServerSettings. A test runs on a separate ConnectionSettings built
 * from the form, so nothing is stored. OK writes the form back into the connection and persists
 * the SSL settings, the client certificate password and the SSH settings. Slow work runs off the
 * UI thread with all buttons disabled, and they are re-enabled through asyncExec.
 */
package app.utils.connman;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.session.AccessManager;
import app.session.ConnectionConfigurator;
import app.session.SshConfigStore;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.eldanex.gui.ssh.config.keys.SshKeyStore;
import app.utils.BackgroundTask;
import t3.utils.connman.ssl.SslSettings;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssh.SshPanelBase;
import t3.utils.ssh.SshSettings;
import t3.utils.ssh.SshSettingsPanel;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.TabbedPanel;

public class SslSshSettingsDialog extends AutoSizedDialog {
    private static final String DIALOG_ID = "accessManagerEditDialog";

    /**
     * Button ids passed to createButton and looked up again by getButton, so that
     * setButtonsEnabled can toggle all buttons together.
     */
    private static final int BUTTON_RESTORE = 1025;
    private static final int BUTTON_TEST = 1026;

    private static final String SSL_HELP_TEXT =
            "SSL protocol, Root CA validation and Client Certificate are being enforced.\n"
                    + "X.509 based authentication was configured for this connection.\n"
                    + "SSL protocol is required for X.509 based authentication to succeed.";

    private final ConnectionSettings connection;
    /**
     * Looked up once per dialog. Its presence decides which SSH panel class is built.
     */
    private final Optional sshProvider = SshKeyStore.find();
    private SslPanel sslPanel;
    private SshSettingsPanel sshPanel;

    public SslSshSettingsDialog(Shell parent, ConnectionSettings connection) {
        super(parent);
        this.connection = connection;
        setTitle("Edit SSL/SSH: " + connection.getName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.create()
                .numColumns(1)
                .build());

        TabbedPanel tabs = new TabbedPanel(area, true);
        tabs.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());

        // X.509 authentication needs SSL, so SSL is forced on, its toggle is locked, and the
        // explanation is shown.
        boolean isX509 = AuthMechanism.X509.equals(connection.getAuthMechanism());
        Composite sslArea = SwtUtils.createScrollableTab(tabs, (Function<Composite, Composite>) parent2 -> {
            // The SSL tab is built before the SSH tab, so the supplier tolerates a null sshPanel
            // and reports SSH as off until that panel exists.
            sslPanel = new SslPanel(parent2, () -> sshPanel != null && sshPanel.isSshEnabled(), connection::getAuthMechanism);
            sslPanel.setSslEnforced(isX509);
            sslPanel.setSslToggleEditable(!isX509);
            if (isX509) {
                sslPanel.setInfoMessage(SSL_HELP_TEXT);
            }
            return sslPanel;
        });
        tabs.addTab("SSL", sslArea);

        Composite sshArea = SwtUtils.createScrollableTab(tabs, (Function<Composite, Composite>) parent2 -> {
            // With a key provider, the panel preselects the key stored for this connection.
            // Without one, SshTabPanel is used instead.
            sshProvider.ifPresentOrElse((Consumer<SshKey>) provider -> {
                sshPanel = new ConnectionListenerPanel(this, parent2, provider, provider.getKeySelection(connection.getConnectionKey()), DIALOG_ID);
            }, () -> {
                sshPanel = new SshTabPanel(this, parent2);
            });
            return sshPanel;
        });
        tabs.addTab("SSH", sshArea);
        tabs.setSelection(0);

        // Minimum sizes are computed only after both panels exist, so each scrolled tab can scroll
        // when the dialog is smaller than its content.
        updateMinSize(sslArea, sslPanel);
        updateMinSize(sshArea, sshPanel);

        return area;
    }

    private static void updateMinSize(Composite area, Control content) {
        if (area instanceof ScrolledComposite scrolledComposite) {
            scrolledComposite.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        }
    }

    /**
     * Re-applies the current SSL selection so that controls depending on it update. It is
     * package-private so that listeners can call it.
     */
    final void refreshSslPanel() {
        sslPanel.applySslSelection(sslPanel.getSslSelection());
    }

    @Override
    protected void afterCreate() {
        sslPanel.loadSettings(new SslSettings(connection));
        sshPanel.loadSettings(new SshSettings(connection.getSshSettings()));
        // Only SshPanelBase panels get the post-load hook; other panels need nothing after
        // loadSettings.
        if (sshPanel instanceof SshPanelBase base) {
            base.afterSettingsLoaded();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        parent.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        Button testButton = createButton(parent, BUTTON_TEST, "&Test Connection", false);
        testButton.setToolTipText("Try connecting using the SSL/SSH settings currently shown in this dialog. "
                + "Settings are not saved.");
        testButton.addSelectionListener(new TestConnectionListener(this));

        Button restoreButton = createButton(parent, BUTTON_RESTORE, "Restore server settings", false);
        restoreButton.setToolTipText("Discard all local SSL/SSH changes for this connection "
                + "and restore the settings from the server");
        restoreButton.addSelectionListener(new RestoreButtonListener(this));

        Label separator = new Label(parent, SWT.NONE);
        separator.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());
        // createButton adds a grid column for each button, but the spacer is a plain label, so its
        // column is added by hand. Unequal column widths let the spacer grab the free space and
        // push OK and Cancel to the right.
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns = layout.numColumns + 1;
        layout.makeColumnsEqualWidth = false;

        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    final void restoreServerSettings() {
        if (!MessageDialogs.confirmCustomYes(getShell(), "Restore server settings",
                "This discards all local SSL and SSH changes for \""
                        + connection.getName() + "\" and restores the settings configured on the server.\n\n"
                        + "Any unsaved changes in this dialog will also be discarded. Continue?",
                "Restore")) {
            return;
        }
        // Local SSL and SSH overrides for this connection key are cleared before the reload, so
        // the reloaded connections reflect the server's values.
        ConnectionConfigurator.INSTANCE.clear(connection.getConnectionKey());
        SshConfigStore.INSTANCE.clear(connection.getConnectionKey());

        setButtonsEnabled(false);
        getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        // loadConnections runs on a pool thread. Its error is copied into the effectively final
        // result so the UI-thread lambda can read it.
        CompletableFuture.runAsync(() -> {
            Exception refreshError = null;
            try {
                AccessManager.getInstance().loadConnections();
            } catch (Exception e) {
                refreshError = e;
                Logger.error(e, "Failed to refresh Access Manager connections after reset");
            }
            Exception result = refreshError;
            SwtUtils.asyncExec(() -> {
                // The dialog may have been closed while the reload ran.
                if (SwtUtils.isDisposed(getShell())) {
                    return;
                }
                getShell().setCursor(null);
                // On failure, the buttons come back so the user can retry. On success, the tree is
                // refreshed and the dialog closes with OK without calling okPressed, so the form
                // values are not saved.
                if (result != null) {
                    setButtonsEnabled(true);
                    MessageDialogs.showThrowableError(getShell(), "Restore failed",
                            "Could not refresh the settings from the server. Please try again.", result);
                    return;
                }
                AppWindow.getInstance().getTreeView().refreshTree(false);
                setReturnCode(OK);
                close();
            });
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        SwtUtils.setEnabled(getButton(BUTTON_RESTORE), enabled);
        SwtUtils.setEnabled(getButton(BUTTON_TEST), enabled);
        SwtUtils.setEnabled(getButton(IDialogConstants.OK_ID), enabled);
        SwtUtils.setEnabled(getButton(IDialogConstants.CANCEL_ID), enabled);
    }

    /**
     * Buttons stay disabled until the test ends. Every early exit re-enables them.
     */
    final void testConnection() {
        setButtonsEnabled(false);
        ConnectionSettings connectionInfo = buildTestConnection();
        if (connectionInfo == null) {
            setButtonsEnabled(true);
            return;
        }

        ProgressTrackerDialog progress = ProgressTrackerDialog.createDialogWithFlag(getShell(), true);
        progress.setMessages("Testing connection", connectionInfo.getName());
        progress.setIcon(ServerIcon.getImage(false));
        ListenableFuture future = MongoConnectionManager.getInstance()
                .openTestConnection(connectionInfo, progress, getSshUsername(), createTestProgress());
        // A null future means no test was started, so there is nothing to wait for or cancel.
        if (future == null) {
            setButtonsEnabled(true);
            return;
        }
        bindCancel(progress, future);
        startTestThread(future);
    }

    private ConnectionSettings buildTestConnection() {
        try {
            return buildConnectionFromForm();
        } catch (Exception e) {
            Logger.error(e, "Failed to build connection info for Test Connection");
            MessageDialogs.showThrowableError(getShell(), "Test Connection",
                    "Could not read the current SSL/SSH settings: " + e.getMessage(), e);
            return null;
        }
    }

    private String getSshUsername() {
        return sshPanel instanceof SshPanelBase base
                ? base.getSelectedIdentity().getName()
                : null;
    }

    private ConnectionMatcher createTestProgress() {
        return new TestConnectionPrompt(this, getShell());
    }

    private void bindCancel(ProgressTrackerDialog progress, Future future) {
        // Closing the progress dialog cancels the test with interruption. Disposing it also
        // cancels the test and re-enables the buttons on the UI thread.
        Runnable cancel = () -> future.cancel(true);
        progress.addCloseAction((CloseAction) cancel::run);
        progress.addDisposeHandler((DisposeAction) () ->
                Display.getDefault().asyncExec(() -> {
                    cancel.run();
                    restoreButtons();
                }));
    }

    private void startTestThread(Future future) {
        new BackgroundTask(() ->
                awaitTestResult(future), "EditAccessManagerConnectionDialog::TestConnection.getConnection")
                .start();
    }

    /**
     * Blocks on a background thread. A successful connection is closed immediately because it
     * exists only for the test. The finally block re-enables the buttons whether the test
     * succeeded, failed or was cancelled.
     */
    private void awaitTestResult(Future future) {
        try {
            closeQuietly((MongoServerConnection) future.get());
        } catch (CancellationException
                | ExecutionException
                | InterruptedException e) {
            // cancelled or failed: there is no connection to close
        } finally {
            Display.getDefault().asyncExec(this::restoreButtons);
        }
    }

    private static void closeQuietly(MongoServerConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Exception e) {
            Logger.warn(e, "Failed to close test connection");
        }
    }

    private void restoreButtons() {
        // restoreButtons can be queued after the dialog has closed, so a disposed shell is
        // skipped.
        if (!SwtUtils.isDisposed(getShell())) {
            setButtonsEnabled(true);
        }
    }

    private ConnectionSettings buildConnectionFromForm() {
        // Form values are applied to a new ConnectionSettings rather than to connection, so a test
        // does not change the edited connection. Validation exceptions reach buildTestConnection,
        // which shows them.
        ConnectionSettings connectionInfo = new ConnectionSettings(connection);
        sslPanel.validate();
        applyFormValues(connectionInfo);
        sshPanel.validate();
        connectionInfo.setSshSettings(new SshSettings(sshPanel.getSettings()));
        return connectionInfo;
    }

    @Override
    protected void okPressed() {
        // SSL is saved before SSH. An exception from either validate stops before super.okPressed,
        // so the dialog stays open.
        saveSslPassword();
        saveSshSettings();
        super.okPressed();
    }

    private void saveSslPassword() {
        sslPanel.validate();
        char[] password = applyFormValues(connection);
        // A null or empty password stores an empty SecureValue. A non-empty one is handed over as
        // a clone, and the original array is then overwritten with spaces.
        boolean passwordChanged = password != null && password.length > 0;
        ConnectionConfigurator.INSTANCE.save(connection.getConnectionKey(), new SslSettings(connection));
        SecretStore.INSTANCE.setSSLClientCertPassword(connection.getIdString(),
                passwordChanged ? new SecureValue(password.clone()) : new SecureValue());
        if (password != null) {
            Arrays.fill(password, ' ');
        }
    }

    /**
     * Copies every SSL field from the panel onto the given settings. The password array is
     * returned so the caller can wipe it after use.
     */
    private char[] applyFormValues(ConnectionSettings connectionInfo) {
        connectionInfo.setSslEnabled(sslPanel.isSslEnabled());
        connectionInfo.setSslMode(sslPanel.getSslMode());
        connectionInfo.setRootCaPath(sslPanel.getRootCaPath());
        connectionInfo.setCredentialsFlag(sslPanel.getCredentialsFlag());
        connectionInfo.setProtocolFromString(sslPanel.getProtocol());
        connectionInfo.setSocketTimeoutString(sslPanel.getSocketTimeout());
        connectionInfo.setClientCertPath(sslPanel.getClientCertPath());
        char[] password = sslPanel.getClientCertPassword();
        connectionInfo.setPasswordCharsWithOption(password,
                password != null && password.length > 0, false);
        return password;
    }

    private void saveSshSettings() {
        sshPanel.validate();
        SshSettings settings = sshPanel.getSettings();
        connection.setSshSettings(settings);
        SshConfigStore.INSTANCE.save(connection.getConnectionKey(), settings);
    }

}
