/*
 * Lets the user choose between the default encryption and a cryptographic key store protected by a
 * master password, and re-encrypts every stored secret when that choice is applied. The
 * constructor reads the active key store type, builds the searchable controls and then selects the
 * matching radio button. getOptions validates the password fields, and onShow applies the choice:
 * it either creates a new master key through changeMasterPassword or returns to the default key
 * through convertToDefaultKeyStore. Both paths first call the registered static listeners, roll
 * back the ones that already ran if any of them fails, and on success finish in convertPasswords,
 * which rewrites the stores and the saved settings.
 */
package t3.utils.gui.keystore;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.common.ai.settings.AiSettings;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.connman.SecretStore;
import t3.utils.connman.storage.ConnectionFiles;
import t3.utils.connman.storage.ConnectionStore;
import t3.utils.crypto.KeyStoreType;
import t3.utils.crypto.MasterKey;
import t3.utils.gui.connection.DialogErrorReporter;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.panels.SearchOptions;

public class EncryptionPreferencePage extends t3.utils.gui.panels.SearchablePanel {

    /**
     * Key store type as this page last applied it; onShow and confirmSwitchToKeyStore compare the
     * radio selection against it, and convertPasswords updates it after a switch succeeds.
     */
    private KeyStoreType keyStoreType;

    private Button defaultKeyStoreButton;
    private Button privateKeyStoreButton;
    private Text masterPasswordText;
    private Text confirmPasswordText;
    private ToolItem masterPasswordShowItem;
    private ToolItem confirmPasswordShowItem;
    private final char noEchoChar = '\0';
    /**
     * Masking character chosen per platform in the constructor; PasswordVisibilityListener puts it
     * back when it hides a revealed password again.
     */
    final char echoChar;
    /**
     * Read once when the page is built; when true, the reveal buttons stay disabled and the key
     * store hint gains a notice.
     */
    private final boolean passwordRevealDisabled = t3.utils.policy.AdminPolicy.isPasswordRevealDisabled();

    /**
     * Static, so every page instance shares them; listeners run in registration order during
     * conversion and rollback, and nothing here ever removes one.
     */
    public static final List<MasterKeyListener> masterKeyListeners = new ArrayList<>();
    public static final List<KeyConverterListener> converterListeners = new ArrayList<>();
    public static final List<PrivateKeyListener> privateKeyListeners = new ArrayList<>();

    public static void addMasterKeyListener(MasterKeyListener listener) {
        masterKeyListeners.add(listener);
    }

    public static void addConverterListener(KeyConverterListener listener) {
        converterListeners.add(listener);
    }

    public static void addPrivateKeyListener(PrivateKeyListener listener) {
        privateKeyListeners.add(listener);
    }

    /**
     * The register overloads only delegate, and Java picks the list from the listener's static
     * type.
     */
    public static void register(MasterKeyListener listener) {
        addMasterKeyListener(listener);
    }

    public static void register(KeyConverterListener listener) {
        addConverterListener(listener);
    }

    public static void register(PrivateKeyListener listener) {
        addPrivateKeyListener(listener);
    }

    /** Asks for the master password of the key store when the program starts; null when cancelled. */
    public static char[] askMasterPassword() {
        // A one-element array lets the anonymous dialog hand its result back, because a lambda can
        // only capture effectively final locals.
        char[][] result = new char[1][];
        // syncExec runs the dialog on the UI thread and blocks until open() returns, so result[0]
        // is final by the time it is read below.
        Display.getDefault().syncExec(() -> new InputDialog(null, "Master Password",
                "Please enter the master password of the cryptographic key store:", "", null) {
            @Override
            protected int getInputTextStyle() {
                return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
            }

            @Override
            protected void okPressed() {
                // The characters are read here, before super.okPressed() closes the dialog and its
                // text widget is gone.
                result[0] = getText().getTextChars();
                super.okPressed();
            }
        }.open());
        // Stays null when the dialog is cancelled, because only okPressed fills the slot.
        return result[0];
    }

    public EncryptionPreferencePage(Composite parent) {
        super(parent);

        // echoChar is final, so each branch must assign it exactly once before createControls
        // builds any password field.
        if (PlatformUtils.isMac() || PlatformUtils.isWindows()) {
            echoChar = '\u25cf';
        } else {
            echoChar = '*';
        }

        KeyStoreType keyStoreType = t3.utils.settings.AiSettingsChecker.getInstance().getKeyStoreType();
        // A null type from the settings falls back to the default key store.
        this.keyStoreType = keyStoreType == null ? KeyStoreType.DefaultKeyStore : keyStoreType;

        // The controls are created first, and only then does prepareLayout select a radio button
        // from keyStoreType, since the buttons must already exist.
        createControls(parent);
        prepareLayout();
    }

    @Override
    protected void createControls(Composite container) {
        // Make the panel scrollable
        createScrolledArea(container, t3.utils.swt.GridLayoutBuilder.create().spacing(0, 0).margins(25, 0).build());

        // Create bold "Active encryption"
        Composite titleRow = new Composite(contentComposite, SWT.NONE);
        titleRow.setLayout(t3.utils.swt.GridLayoutBuilder.create().margins(5, 5).spacing(-1, 15).build());
        titleRow.setLayoutData(t3.utils.swt.GridDataBuilder.create().grab(true, false).build());

        // Each entry pairs the visible text with the control that shows it, giving the panel a
        // searchable label for that control.
        addEntry(() -> {
            String text = "Active encryption";
            Label titleLabel = new Label(titleRow, SWT.WRAP);
            titleLabel.setText(text);
            titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            return new Pair<>(text, (Control) titleLabel);
        });

        addEntry((new t3.utils.gui.panels.MessageComposite(titleRow, "For either option, if you downgrade to a version of " + PermissionChecker.getProductName() + " previous to 2023.2, you will lose this data.", t3.utils.gui.panels.NotificationStyle.WARNING))::getSearchEntry);

        // Text composite
        Composite textContainer = new Composite(contentComposite, SWT.NONE);
        GridLayout textContainerLayout = t3.utils.swt.GridLayoutBuilder.create()
                .margins(5, 5)
                .build();
        textContainer.setLayout(textContainerLayout);
        GridData textContainerData = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build();
        textContainer.setLayoutData(textContainerData);

        // Description label
        Label line = new Label(textContainer, SWT.WRAP);
        GridData lineData = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build();
        line.setLayoutData(lineData);
        addEntry(() -> {
            String text = "By default " + PermissionChecker.getProductName() + " stores sensitive data (e.g. passwords) locally. To add extra security you can use a cryptographic key store.";
            line.setText(text);
            return new Pair<>(text, (Control) line);
        });

        // Create Keystore selection
        Composite selectionComposite = new Composite(contentComposite, SWT.NONE);
        GridLayout layout = t3.utils.swt.GridLayoutBuilder.create()
                .spacing(-1, 5).numColumns(2)
                .extendedMargins(5, 5, 10, 5)
                .build();
        selectionComposite.setLayout(layout);
        GridData data = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build();
        selectionComposite.setLayoutData(data);

        defaultKeyStoreButton = new Button(selectionComposite, SWT.RADIO);
        GridData buttonData = t3.utils.swt.GridDataBuilder.create()
                .span(2, 1).build();
        defaultKeyStoreButton.setLayoutData(buttonData);

        addEntry(() -> {
            String text = PermissionChecker.getProductName() + " default encryption";
            defaultKeyStoreButton.setText(text);
            return new Pair<>(text, (Control) defaultKeyStoreButton);
        });


        // The listener gets the page itself so it can act on the page's widgets and state.
        defaultKeyStoreButton.addSelectionListener(new DefaultEncryptionChoiceListener(this));

        Composite line2Container = new Composite(selectionComposite, SWT.NONE);
        GridLayout line2Layout = t3.utils.swt.GridLayoutBuilder.create()
                .extendedMargins(20, 5, 5, 15)
                .build();
        line2Container.setLayout(line2Layout);
        GridData line2Data = t3.utils.swt.GridDataBuilder.create()
                .span(2, 1).build();
        line2Container.setLayoutData(line2Data);

        addEntry(() -> {
            Label line2Label = new Label(line2Container, SWT.WRAP);
            line2Label.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
            String text = "Data is encrypted before being stored.";
            line2Label.setText(text);
            return new Pair<>(text, (Control) line2Label);
        });

        privateKeyStoreButton = new Button(selectionComposite, SWT.RADIO);
        addEntry(() -> {
            String text = "Cryptographic key store";
            privateKeyStoreButton.setText(text);
            return new Pair<>(text, (Control) privateKeyStoreButton);
        });

        privateKeyStoreButton.addSelectionListener(new KeyStoreChoiceListener(this));

        String text = "Passwords are encrypted for storage.";

        // The notice goes in front of the hint only when the admin policy blocks revealing
        // passwords.
        if (this.passwordRevealDisabled) {
            text = "The option to reveal passwords has been disabled in this installation.\n\n" + text;
        }

        t3.utils.swt.SwtUtils.addHint(selectionComposite, text, 200);

        Composite line3Container = new Composite(selectionComposite, SWT.NONE);
        GridLayout line3Layout = t3.utils.swt.GridLayoutBuilder.create()
                .extendedMargins(20, 5, 5, 5)
                .build();
        line3Container.setLayout(line3Layout);
        GridData line3Data = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).span(2, 1).build();
        line3Container.setLayoutData(line3Data);

        addEntry(() -> {
            Label line3 = new Label(line3Container, SWT.WRAP);
            line3.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
            GridData line3Data2 = t3.utils.swt.GridDataBuilder.create()
                    .grab(true, false).build();
            line3.setLayoutData(line3Data2);
            String text2 = "The key store will be protected by a master password that you will be prompted to enter each time " + PermissionChecker.getProductName() + " launches. Be aware that if you forget this password, you will lose this data.";
            line3.setText(text2);
            return new Pair<>(text2, (Control) line3);
        });

        // With a key store already active, a reset section replaces the password fields, so
        // hasMasterPasswordFields stays false and onShow does not create another key for that
        // state.
        if (this.keyStoreType == KeyStoreType.PrivateKeyStore) {
            addResetPasswordSection(selectionComposite);
        } else {
            this.createMasterPasswordFields();
        }

        updateScrollContent();
    }

    /**
     * Places an info message and a Reset Password button under the radio buttons; the button's
     * listener receives the container it lives in.
     */
    private void addResetPasswordSection(Composite selectionComposite) {
        // Section to show the existing cryptographic key has been set and provide ability to reset it
        Composite cryptographicKeyMessageContainer = new Composite(selectionComposite, SWT.NONE);
        GridData messageLayoutData = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).span(2, 1).build();
        cryptographicKeyMessageContainer.setLayoutData(messageLayoutData);
        GridLayout messageLayout = t3.utils.swt.GridLayoutBuilder.create()
                .extendedMargins(20, 0, 5, 0)
                .build();
        cryptographicKeyMessageContainer.setLayout(messageLayout);

        addEntry((new t3.utils.gui.panels.MessageComposite(cryptographicKeyMessageContainer, "A cryptographic key has been already set. To set a new one, please reset the old password first using the button below.", t3.utils.gui.panels.NotificationStyle.INFO))::getSearchEntry);

        Button resetPassphraseButton = new Button(cryptographicKeyMessageContainer, SWT.WRAP);
        resetPassphraseButton.setText("Reset Password");

        resetPassphraseButton.addSelectionListener(new CloseAndRefreshListener(this, cryptographicKeyMessageContainer));
    }

    /**
     * Builds a three-column grid where each row holds a label, a password text and a reveal
     * toolbar, for the master password and its confirmation.
     */
    final void createMasterPasswordFields() {
        Composite textComposite = new Composite(contentComposite, SWT.NONE);
        GridData textLayoutData = t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build();
        textComposite.setLayoutData(textLayoutData);
        GridLayout textLayout = t3.utils.swt.GridLayoutBuilder.create()
                .margins(5, 5).numColumns(3).spacing(5, 10).build();
        textComposite.setLayout(textLayout);

        addEntry(() -> {
            String labelText = "Master password:";
            Label passwordLebel = new Label(textComposite, SWT.WRAP);
            passwordLebel.setText(labelText);
            return new Pair<>(labelText, (Control) passwordLebel);
        });

        masterPasswordText = (Text) t3.utils.swt.ToolBarFinder.PASSWORD_TEXT.create(textComposite);
        masterPasswordText.setLayoutData(t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build());

        // The reveal toolbar fills the third column of the master password row.
        masterPasswordShowItem = this.createShowPasswordItem(textComposite, masterPasswordText);

        addEntry(() -> {
            String labelText = "Confirm master password:";
            Label confirmPasswordLabel = new Label(textComposite, SWT.WRAP);
            confirmPasswordLabel.setText(labelText);
            return new Pair<>(labelText, (Control) confirmPasswordLabel);
        });

        confirmPasswordText = (Text) t3.utils.swt.ToolBarFinder.PASSWORD_TEXT.create(textComposite);
        confirmPasswordText.setLayoutData(t3.utils.swt.GridDataBuilder.create()
                .grab(true, false).build());

        confirmPasswordShowItem = this.createShowPasswordItem(textComposite, confirmPasswordText);

        masterPasswordText.setEnabled(defaultKeyStoreButton.getSelection());
        confirmPasswordText.setEnabled(defaultKeyStoreButton.getSelection());
        // Whatever lines above set, the fields and their reveal items end up enabled only while
        // the key store radio is selected.
        updatePasswordFieldsEnabled();
    }

    /**
     * Creates a one-button toolbar that toggles masking of the given text; it starts with the show
     * icon and is disabled when reveal is blocked by policy.
     */
    private ToolItem createShowPasswordItem(Composite container, Text passwordText) {
        ToolBar toolbar = (ToolBar) t3.utils.swt.ToolBarFinder.TOOL_BAR
                .create(container);

        final ToolItem showItem = new ToolItem(toolbar, SWT.PUSH);
        showItem.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.ShowPassword));
        showItem.addSelectionListener(new PasswordVisibilityListener(this, passwordText, showItem));

        if (this.passwordRevealDisabled) {
            showItem.setEnabled(false);
        }

        return showItem;
    }

    /**
     * Does nothing while the password fields have not been built or are disposed; otherwise it
     * ties them to the key store radio button.
     */
    final void updatePasswordFieldsEnabled() {
        if (masterPasswordText != null && !masterPasswordText.isDisposed()) {
            masterPasswordText.setEnabled(privateKeyStoreButton.getSelection());
            confirmPasswordText.setEnabled(privateKeyStoreButton.getSelection());

            // A reveal item needs the key store choice and an admin policy that allows revealing.
            masterPasswordShowItem.setEnabled(privateKeyStoreButton.getSelection() && !this.passwordRevealDisabled);
            confirmPasswordShowItem.setEnabled(privateKeyStoreButton.getSelection() && !this.passwordRevealDisabled);
        }
    }

    // Validates the master password fields
    @Override
    public SearchOptions getOptions() {
        // Checks run only when the key store is chosen and the fields exist; for example an empty
        // first field returns the empty-password error, and "abc" against "abd" returns the
        // mismatch error, each with an action that focuses the first field.
        if (privateKeyStoreButton.getSelection() && hasMasterPasswordFields()) {
            // Must enter a password
            if (Strings.isNullOrEmpty(masterPasswordText.getText())) {
                return new SearchOptions("Security", "Password field cannot be empty", () -> masterPasswordText.setFocus());
            }

            // Both passwords must be the same
            if (!Objects.equals(masterPasswordText.getText(), confirmPasswordText.getText())) {
                return new SearchOptions("Security", "Passwords do not match", () -> masterPasswordText.setFocus());
            }
        }

        // Null means there is nothing to report.
        return null;
    }

    @Override
    public void onShow() {
        // Applies the radio choice: the default selected while a key store is active switches back
        // to default, the key store selected with password fields present creates a new master
        // key, and any other state changes nothing.
        if (defaultKeyStoreButton.getSelection() && this.keyStoreType != KeyStoreType.DefaultKeyStore) {
            convertToDefaultKeyStore();
        } else if (privateKeyStoreButton.getSelection() && hasMasterPasswordFields()) {
            changeMasterPassword();
        }
    }

    private boolean hasMasterPasswordFields() {
        return masterPasswordText != null && !masterPasswordText.isDisposed();
    }

    /**
     * Asks for confirmation only when switching from the default to the key store and old
     * connection files exist; if the user declines, both radios flip back and the password fields
     * are disabled again.
     */
    final void confirmSwitchToKeyStore() {
        if (privateKeyStoreButton.getSelection() && this.keyStoreType != KeyStoreType.PrivateKeyStore) {
            ConnectionFiles connectionFiles = new ConnectionFiles(false);
            ConnectionStore connectionStore = new ConnectionStore();
            // Warn that switching to the key store deletes old connection files
            if (connectionFiles.hasFiles() || connectionStore.hasFiles()) {
                if (!MessageDialogs.confirmCustomYes(rootComposite.getShell(), "Switch to Cryptographic Key Store", "Please note that to secure your data, " + PermissionChecker.getProductName() + " will delete all old connection files when you switch to the new cryptographic key store. All saved connections will remain in the Connection Manager. However, once you have switched to the new cryptographic key store, if you downgrade to an older " + PermissionChecker.getProductName() + " version that does not support this feature, " + PermissionChecker.getProductName() + " will lose all of your connections.", "Switch")) {
                    privateKeyStoreButton.setSelection(false);
                    defaultKeyStoreButton.setSelection(true);
                    this.updatePasswordFieldsEnabled();
                }
            }
        }
    }

    /**
     * Creates a key store protected by the entered master password and converts stored passwords to it.
     */
    private void changeMasterPassword() {
        // The old key is taken before anything changes, and the two lists record which listeners
        // converted so that only those are rolled back.
        MasterKey oldKey = MasterKey.getCurrent();
        MasterKey newKey = null;
        List<MasterKeyListener> convertedMasterKeyListeners = new ArrayList<>();
        List<PrivateKeyListener> convertedPrivateKeyListeners = new ArrayList<>();

        try {
            newKey = MasterKey.create(this.masterPasswordText.getText().toCharArray());

            // The old key's type decides the listener set: master key listeners when leaving the
            // default encryption, private key listeners when replacing an existing key store key.
            if (oldKey.getKeyStoreType() == KeyStoreType.DefaultKeyStore) {
                for (MasterKeyListener masterKeyListener : masterKeyListeners) {
                    masterKeyListener.convertPasswords(MasterKey.getCurrent(), newKey);
                    convertedMasterKeyListeners.add(masterKeyListener);
                }
            } else {
                for (PrivateKeyListener privateKeyListener : privateKeyListeners) {
                    privateKeyListener.convertPasswords(MasterKey.getCurrent(), newKey);
                    convertedPrivateKeyListeners.add(privateKeyListener);
                }
            }
        } catch (Exception e) {
            // If MasterKey.create itself throws, newKey stays null and no listener has run, so the
            // rollback loops below do nothing.
            Logger.error("Master Password: failed to create key store with new master password.", e);
            for (MasterKeyListener masterKeyListener : convertedMasterKeyListeners) {
                try {
                    masterKeyListener.convertPasswords(newKey, oldKey);
                } catch (Exception rollbackError) {
                    Logger.error(rollbackError);
                }
            }
            for (PrivateKeyListener privateKeyListener : convertedPrivateKeyListeners) {
                try {
                    privateKeyListener.convertPasswords(newKey, oldKey);
                } catch (Exception rollbackError) {
                    Logger.error(rollbackError);
                }
            }
            // Without this, the new key store would be opened at the next start, and the data
            // converted back to the default key could not be read.
            if (newKey != null && oldKey.getKeyStoreType() == KeyStoreType.DefaultKeyStore) {
                try {
                    MasterKey.deleteCryptoKey();
                } catch (Exception deleteError) {
                    Logger.error(deleteError);
                }
            }
            MessageDialog.openError(rootComposite.getShell(), "Master Password", "Failed to create the key store with the new master password.");
            return;
        }

        // Reached only when every listener converted; the stores, the settings and the current key
        // are then switched.
        convertPasswords(oldKey, newKey);
    }

    /**
     * Converts stored passwords to the default key store and deletes the crypto key.
     */
    private void convertToDefaultKeyStore() {
        MasterKey oldKey = MasterKey.getCurrent();
        // Listeners convert from the current key to the default key.
        MasterKey newKey = MasterKey.getDefault();

        // The first failing listener ends the conversion; listeners that already ran are
        // converted back, and the crypto key is kept.
        List<KeyConverterListener> convertedListeners = new ArrayList<>();
        for (KeyConverterListener converterListener : converterListeners) {
            try {
                converterListener.convertPasswords(oldKey, newKey);
                convertedListeners.add(converterListener);
            } catch (Exception e) {
                Logger.error(e);
                for (KeyConverterListener convertedListener : convertedListeners) {
                    try {
                        convertedListener.convertPasswords(newKey, oldKey);
                    } catch (Exception rollbackError) {
                        Logger.error(rollbackError);
                    }
                }
                MessageDialog.openError(rootComposite.getShell(), "Encryption", "Failed to switch back to the default encryption.");
                return;
            }
        }

        // The crypto key is deleted only after every listener and store has moved to the default
        // key.
        convertPasswords(oldKey, newKey);

        // Delete the crypto key
        MasterKey.deleteCryptoKey();
    }

    /**
     * Re-encrypts the connection files, connection store, secret store and AI helper from oldKey
     * to newKey, then makes newKey current and saves the key store type and AI settings; the
     * repository converter is called with no arguments.
     */
    private void convertPasswords(MasterKey oldKey, MasterKey newKey) {
        ConnectionFiles connectionFiles = new ConnectionFiles(new DialogErrorReporter(rootComposite.getShell()), false);
        ConnectionStore connectionStore = new ConnectionStore(new DialogErrorReporter(rootComposite.getShell()));

        connectionFiles.convertPasswords(oldKey, newKey);
        connectionStore.convertPasswords(oldKey, newKey);

        SecretStore.INSTANCE.convertPasswords(oldKey, newKey);

        t3.utils.export.task.repository.RepositoryConverter.convert();
        eldanex.gui.chatGPT.AiHelperUtils.convertPasswords(oldKey, newKey);

        // The new key becomes current before the settings are saved, so the saved key store type
        // and the current key agree.
        MasterKey.setCurrent(newKey);
        this.keyStoreType = newKey.getKeyStoreType();
        t3.utils.settings.AiSettingsChecker.getInstance().setKeyStoreType(newKey.getKeyStoreType());

        AiSettings chatSettings = t3.utils.settings.ai.AiSettingsStore.getInstance().load();
        chatSettings.convertPasswords(oldKey, newKey);

        t3.utils.settings.AiSettingsChecker.getInstance().save();
        t3.utils.settings.ai.AiSettingsStore.getInstance()
                .store(chatSettings);

        // Old connection files are removed once a private key store is in use
        if (newKey.getKeyStoreType() == KeyStoreType.PrivateKeyStore) {
            connectionFiles.deleteFiles();
            connectionStore.deleteFiles();
        }
    }

    @Override
    protected void prepareLayout() {
        // Exactly one radio ends up selected, because keyStoreType holds a single type.
        defaultKeyStoreButton.setSelection(keyStoreType == KeyStoreType.DefaultKeyStore);
        privateKeyStoreButton.setSelection(keyStoreType == KeyStoreType.PrivateKeyStore);
    }

    @Override
    public void reset() {
        // The type is set first so that prepareLayout selects the default radio button once the
        // conversion has run.
        keyStoreType = KeyStoreType.DefaultKeyStore;

        convertToDefaultKeyStore();
        prepareLayout();
    }
}
