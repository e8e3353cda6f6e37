/*
 * Asks the user whether to copy saved usernames and passwords for connections being shared, then
 * applies the chosen copy mode to every connection when OK is pressed. The constructor keeps all
 * connections and a filtered shareable subset. The size of that subset picks a compact
 * single-connection layout or a larger layout with a per-connection chooser. open() skips the
 * dialog when nothing is shareable and otherwise presets DO_NOT_COPY on every connection.
 * okPressed reads whichever radio button is selected and applies the matching mode to all
 * connections, including ones that were not shareable.
 */
package app.share;

import static app.share.credentials.ui.ConnectionCopyMode.COPY_USERNAME;
import static app.share.credentials.ui.ConnectionCopyMode.COPY_USERNAME_AND_PASSWORD;
import static app.share.credentials.ui.ConnectionCopyMode.DO_NOT_COPY;
import static app.utils.FeatureFlag.TEAM_SHARING;
import static app.utils.FeatureFlag.TEAM_SHARING_COPY_CONNECTION_PASSWORD;
import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.share.credentials.ui.ConnectionChooser;
import app.utils.connman.ConnectionDescriptor;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.connection.BaseDialog;

public class ConnectionShareDialog extends BaseDialog
{
  /**
   * Copy modes are applied to every entry here, not just the shareable ones, in both open() and
   * okPressed().
   */
  final List<ConnectionDescriptor> allConnections;
  /**
   * This subset decides whether the dialog opens, which layout is used, whether copy-username is
   * enabled and what the chooser lists.
   */
  final List<ConnectionDescriptor> shareableConnections;
  /**
   * Example: three connections where only one has a username gives a single-connection layout,
   * even though allConnections holds three.
   */
  final boolean singleConnection;

  Button doNotCopyButton;
  Button copyUsernameButton;
  /**
   * Stays null unless the password flag is on when the dialog area is built, so okPressed checks
   * it for null.
   */
  Button copyAllButton;
  /**
   * chooseEachButton and connectionChooser are created only in the multi-connection layout and
   * stay null otherwise.
   */
  Button chooseEachButton;

  ConnectionChooser connectionChooser;

  public ConnectionShareDialog( Shell parentShell,
                                Collection<ConnectionDescriptor> connections )
  {
    super( parentShell );
    allConnections = connections.stream().toList();
    shareableConnections = connections.stream().filter( this::isShareable ).toList();
    singleConnection = shareableConnections.size() == 1;

    // The multi-connection layout is taller (400 rather than 250) to leave room for the chooser.
    centerWithSize( singleConnection ? 420 : 450, singleConnection ? 250 : 400 );
    // The single-connection shell style is replaced with only trim and application modality.
    if( singleConnection )
      setShellStyle( SWT.DIALOG_TRIM |
                     SWT.APPLICATION_MODAL |
                     getDefaultOrientation() );
    setTitle( "Share connection details" );
  }

  @Override
  protected Control createDialogArea( Composite parent )
  {
    Composite composite = (Composite) super.createDialogArea( parent );

    Label label = new Label( composite, SWT.WRAP );
    label.setLayoutData( gridData().grab( true, false ).build() );
    label.setFont( FontUtil.getFont( AppFont.RADIO_BUTTON_MAIN_FONT, Display.getDefault() ) );

    Composite buttonAreaComposite = new Composite( composite, SWT.NONE );
    buttonAreaComposite.setLayout( gridLayout().margins( 0, 0, 10, 0 ).build() );
    // The area grabs vertical space only in multi mode, so the chooser can fill the extra height.
    buttonAreaComposite.setLayoutData( gridData().grab( true, !singleConnection ).build() );

    doNotCopyButton = new Button( buttonAreaComposite, SWT.RADIO );
    doNotCopyButton.setText( DO_NOT_COPY.getConnectionDisplayString() );
    // This default matches the DO_NOT_COPY preset from open(), so cancelling leaves every
    // connection uncopied.
    doNotCopyButton.setSelection( true );

    copyUsernameButton = new Button( buttonAreaComposite, SWT.RADIO );
    copyUsernameButton.setText( COPY_USERNAME.getConnectionDisplayString() );
    // Enabled only if every shareable connection has a username or supports username copy.
    copyUsernameButton.setEnabled(
      shareableConnections.stream().allMatch( Predicates.or( ConnectionDescriptor::hasUsername,
                                                             ConnectionDescriptor::supportsUsernameCopy ) ) );

    // The flag is read again here, so the button matches the flag's state when the dialog area is
    // built.
    if( TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled() ) {
      copyAllButton = new Button( buttonAreaComposite, SWT.RADIO );
      copyAllButton.setText( COPY_USERNAME_AND_PASSWORD.getConnectionDisplayString() );
    }

    String message;
    if( singleConnection ) {
      ConnectionDescriptor broker = shareableConnections.get( 0 );

      final String credentialsString = TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled()
                                       ? "The connection %s has saved username and password. Would you like to copy them to the new resource?"
                                       : "When you share a connection, passwords are not copied to the server, but will still be available on this computer if you have stored them locally. You can choose to copy user names.";
      // The fallback text has no %s, so the broker name is used only in the password-flag message.
      message = String.format( credentialsString, broker.getName() );
    }
    else {
      message = TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled()
                ? "The connections you are pasting have saved username and password. Would you like to copy the connection credentials?"
                : "When you share a connection, passwords are not copied to the server, but will still be available on this computer if you have stored them locally. You can choose to copy user names.";

      chooseEachButton = new Button( buttonAreaComposite, SWT.RADIO );
      chooseEachButton.setText( "Let me choose for each connection" );

      Composite chooserComposite = createChooserComposite( buttonAreaComposite );
      connectionChooser = new ConnectionChooser( chooserComposite, shareableConnections );
      // The chooser starts disabled because the new radio is unselected. SWT also fires Selection
      // on the deselected radio, so picking another option disables it again.
      connectionChooser.setEnabled( chooseEachButton.getSelection() );

      chooseEachButton.addListener( SWT.Selection,
                                    event -> {
                                      boolean enabled = chooseEachButton.getSelection();
                                      connectionChooser.setEnabled( enabled );
                                    } );
    }
    label.setText( message );
    return composite;
  }

  @Override
  public int open()
  {
    // With nothing shareable, OK is returned without showing the dialog and without presetting
    // DO_NOT_COPY.
    if( shareableConnections.isEmpty() )
      return OK;

    //assume nothing will be selected
    allConnections.forEach( DO_NOT_COPY::apply );

    return super.open();
  }

  private boolean isShareable( ConnectionDescriptor connection )
  {
    // With TEAM_SHARING off nothing is shareable, so the dialog never shows. A saved password
    // counts only when the password flag is on.
    return TEAM_SHARING.isEnabled() &&
           ( connection.hasUsername() ||
             ( TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled() && connection.hasPassword() ) );
  }

  @Override
  protected void okPressed()
  {
    // The checks run in this order, and the null checks skip options whose buttons were never
    // created. If no branch matches, the DO_NOT_COPY preset from open() stays.
    if( doNotCopyButton.getSelection() )
      allConnections.forEach( DO_NOT_COPY::apply );
    else if( copyUsernameButton.getSelection() )
      allConnections.forEach( COPY_USERNAME::apply );
    else if( copyAllButton != null && copyAllButton.getSelection() )
      allConnections.forEach( COPY_USERNAME_AND_PASSWORD::apply );
    else if( chooseEachButton != null && chooseEachButton.getSelection() )
      allConnections.forEach( connection -> connectionChooser.getCopyMode( connection ).apply(
        connection ) );
    // Modes are applied before the superclass handles the OK press.
    super.okPressed();
  }

  private Composite createChooserComposite( Composite value )
  {
    Composite chooserComposite = new Composite( value, SWT.NONE );
    chooserComposite.setLayoutData( gridData().grab( true, true ).build() );
    chooserComposite.setLayout( gridLayout().margins( 22, 0, 0, 0 ).build() );
    return chooserComposite;
  }
}
