package t3.tasks.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.gui.connection.AutoSizedDialog;

/**
 * Dialog box that appears whenever the user modifies an existing configuration but tries to load a new one.
 * Asks whether they intend to overwrite their changes.
 */
public class SaveChoiceDialog extends AutoSizedDialog
{
  /**
   * Package-private, so other classes in this package can assign it.
   */
  DiscardChoice taskConfig;

  public SaveChoiceDialog( Shell parent )
  {
    super( parent );
  }

  @Override
  public void create()
  {
    // Buttons exist only after super.create() has built the button bar, so listeners are attached
    // afterwards.
    super.create();
    Button saveAndContinueButton = getButton( IDialogConstants.OK_ID );
    // 12 is the id of the "Discard changes and continue" button
    Button discardAndContinueButton = getButton( 12 );
    // CANCEL is the inherited cancel id; createButtonsForButtonBar uses IDialogConstants.CANCEL_ID
    // for the same button.
    Button cancelButton = getButton( CANCEL );

    saveAndContinueButton.addSelectionListener( new SaveCloseListener( this ) );
    discardAndContinueButton.addSelectionListener( new DiscardSelectionListener( this ) );
    cancelButton.addSelectionListener( new CancelSelectionListener( this ) );
  }

  @Override
  protected Control createDialogArea( Composite parent )
  {
    Composite area = (Composite)super.createDialogArea( parent );

    getShell().setText( "Load task" );

    new Label( area, SWT.NONE ).setText( "You have made unsaved changes to your task configuration. If you load a new task now, those changes will be lost.\n\n" +
                                         "Would you like to save your changes?" );
    return area;
  }

  @Override
  protected void createButtonsForButtonBar( Composite parent )
  {
    // On Windows the save button comes first; on other platforms the order is reversed
    int saveIdx = IDialogConstants.OK_ID, closeIdx = IDialogConstants.CANCEL_ID;

    if( PlatformUtils.isWindows() )
    {
      // Passing true makes save the default button, so Enter picks it in both orders.
      createButton( parent, saveIdx, "Save and continue", true );
      // This id must stay equal to the one passed to getButton in create(), or no listener is
      // attached.
      createButton( parent, 12, "Discard changes and continue", false );
      createButton( parent, closeIdx, "Cancel", false );
    }
    else
    {
      createButton( parent, closeIdx, "Cancel", false );
      createButton( parent, 12, "Discard changes and continue", false );
      createButton( parent, saveIdx, "Save and continue", true );
    }
  }

  /** Opened up for the button listeners of this package, which set the code before closing. */
  @Override
  protected void setReturnCode( int code )
  {
    super.setReturnCode( code );
  }

  public DiscardChoice getTaskConfig()
  {
    return taskConfig;
  }

  /** What the user chose: save first, or discard the changes. */
  public DiscardChoice getChoice()
  {
    return taskConfig;
  }

}
