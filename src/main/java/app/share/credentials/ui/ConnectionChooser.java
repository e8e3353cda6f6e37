package app.share.credentials.ui;

import static app.utils.FeatureFlag.TEAM_SHARING_COPY_CONNECTION_PASSWORD;
import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.ConnectionDescriptor;

/**
 * One row per connection: its name and what of its credentials to copy when it is shared. A
 * connection is offered the user name when it has one or signs in with one, and the password as
 * well only while copying passwords is enabled and it has one.
 */
public class ConnectionChooser extends Composite
{
  /**
   * Both maps are keyed by connection. The combo's selection index picks from the same
   * connection's offered list, so the two lists must stay in step.
   */
  private final Map<ConnectionDescriptor, Combo> choices = new LinkedHashMap<>();
  private final Map<ConnectionDescriptor, List<ConnectionCopyMode>> offered = new LinkedHashMap<>();

  public ConnectionChooser( Composite parent, List<ConnectionDescriptor> connections )
  {
    super( parent, SWT.NONE );
    setLayout( gridLayout().columns( 2 ).margins( 0, 0, 0, 0 ).build() );
    setLayoutData( gridData().grab( true, true ).build() );
    for( ConnectionDescriptor connection : connections ) {
      // Do-not-copy is always first, so select(0) makes it the default.
      List<ConnectionCopyMode> modes = new ArrayList<>( List.of( ConnectionCopyMode.DO_NOT_COPY ) );
      // The user name is offered when the connection has one or can copy one.
      if( connection.hasUsername() || connection.supportsUsernameCopy() )
        modes.add( ConnectionCopyMode.COPY_USERNAME );
      // The flag is read once, when the chooser is built; turning it on later does not add the
      // password choice to existing rows.
      if( TEAM_SHARING_COPY_CONNECTION_PASSWORD.isEnabled() && connection.hasPassword() )
        modes.add( ConnectionCopyMode.COPY_USERNAME_AND_PASSWORD );

      Label name = new Label( this, SWT.NONE );
      name.setText( connection.getName() );
      Combo combo = new Combo( this, SWT.READ_ONLY );
      combo.setItems( modes.stream().map( ConnectionCopyMode::getConnectionDisplayString ).toArray( String[]::new ) );
      combo.select( 0 );
      combo.setLayoutData( gridData().grab( true, false ).build() );
      choices.put( connection, combo );
      offered.put( connection, modes );
    }
  }

  /** What the user chose for the connection; nothing for a connection not listed here. */
  public ConnectionCopyMode getCopyMode( ConnectionDescriptor connection )
  {
    Combo combo = choices.get( connection );
    // A connection not listed here, or a combo with no selection, copies nothing.
    if( combo == null || combo.getSelectionIndex() < 0 )
      return ConnectionCopyMode.DO_NOT_COPY;
    // The selection index is also the index into the offered modes, because the combo items were
    // built from that same list.
    return offered.get( connection ).get( combo.getSelectionIndex() );
  }
}
