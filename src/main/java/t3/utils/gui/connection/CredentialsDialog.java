/*
 * Modal dialog that asks for a secret and, except under client certificate authentication, a user
 * name; the field labels depend on the authentication mode. The user name is prefilled from the
 * connection descriptor or from a given default. On OK both values are copied out of the widgets
 * before the dialog closes, and the password is kept as a char array that clearPassword
 * overwrites.
 */
package t3.utils.gui.connection;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.AuthMode;
import app.utils.connman.ConnectionDescriptor;
import t3.utils.gui.PlaceholderText;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Prompts the user for their password with optional username entry
 */
public class CredentialsDialog extends AutoSizedDialog {

    /**
     * Holds the prefilled user name until OK replaces it with the field's text; it stays unchanged
     * on cancel or when there is no user field.
     */
    private String userInput;
    private char[] password;

    private String title;
    private String message;

    private final AuthMode authType;

    private PlaceholderText userField;
    private Text passwordField;

    /**
     * Requests for user's password (and username).
     *
     * @param parent
     * @param title
     * @param message
     * @param descriptor The descriptor that is either requesting credentials or the first
     * in the chain that failed due to missing credentials
     * @param authType AuthMode form which we want set credentials for.
     */
    public CredentialsDialog(Shell parent, String title, String message, ConnectionDescriptor descriptor, AuthMode authType) {
        super(parent);
        setBlockOnOpen(true);
        this.title = title;
        this.message = message;
        this.authType = authType;
        // For the two SSH modes the descriptor's SSH user name is prefilled; for every other mode
        // its database user name is used.
        if (authType == AuthMode.SSH_USER_AND_PASSWORD || authType == AuthMode.SSH_PRIVATE_KEY) {
            this.userInput = descriptor.getSshUserName();
        } else {
            this.userInput = descriptor.getUserName();
        }
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    public CredentialsDialog(Shell parent, String title, String message, String defaultUser, AuthMode authType) {
        super(parent);
        setBlockOnOpen(true);
        this.title = title;
        this.message = message;
        // A null default becomes an empty string, so afterCreate still fills the field.
        this.userInput = defaultUser == null ? "" : defaultUser;
        this.authType = authType;
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    @Override
    public void create() {
        super.create();
        // The base create positions the shell before afterCreate resizes it, so centring again
        // here uses the final size.
        restoreBounds();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(title);

        Composite mainPanel = new Composite(parent, SWT.NONE);
        // The 450 pixel width hint sets the panel's preferred width, which resizeToContent then
        // picks up.
        mainPanel.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).widthHint(450, 0).build());
        mainPanel.setLayout(GridLayoutBuilder.newLayoutBuilder().numColumns(1).margins(10, 10).spacing(10, 10).build());

        new Label(mainPanel, SWT.NONE).setText(message);

        // Client certificates need only a passphrase, so userField stays null in that mode; later
        // code checks it with SwtUtils.isPresent.
        if (authType != AuthMode.CLIENT_CERTIFICATE) {
            new Label(mainPanel, SWT.NONE).setText("User name (it will not be stored):");

            userField = new PlaceholderText(mainPanel, "");
            userField.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        }

        Label passwordLabel = new Label(mainPanel, SWT.NONE);
        passwordLabel.setText("Password (it will not be stored):");

        // Example: SSH_PRIVATE_KEY shows the passphrase label, MONGODB_AWS shows the secret key
        // label, and every other mode keeps the password label.
        if (authType == AuthMode.CLIENT_CERTIFICATE || authType == AuthMode.SSH_PRIVATE_KEY) {
            passwordLabel.setText("Passphrase (it will not be stored):");
        } else if (authType == AuthMode.MONGODB_AWS) {
            passwordLabel.setText("Secret Access Key (it will not be stored):");
        }

        passwordField = (Text) ToolBarFinder.textFactory.create(mainPanel);
        passwordField.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        return mainPanel;
    }

    @Override
    protected void afterCreate() {
        // Focus moves to the password whenever a user field exists and userInput isn't null, which
        // includes an empty string. Resizing afterwards accounts for the filled-in text.
        if (userInput != null && SwtUtils.isPresent(userField)) {
            userField.setText(userInput);
            passwordField.setFocus();
        }
        resizeToContent();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void okPressed() {
        // The widgets are read before super.okPressed, which closes and disposes the dialog; after
        // that the values are available only through the getters.
        password = passwordField.getTextChars();

        if (SwtUtils.isPresent(userField)) {
            userInput = userField.getTextControl().getText();
        }

        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Overwrites any array kept from an earlier OK; it does nothing when no password was
        // taken.
        clearPassword();
        super.cancelPressed();
    }

    public char[] getPassword() {
        return password;
    }

    public void clearPassword() {
        if (null != password) {
            // Fills the array in place with spaces, so an array returned earlier by getPassword is
            // overwritten too.
            Arrays.fill(password, ' ');
        }
    }

    public String getUserInput() {
        return userInput;
    }
}
