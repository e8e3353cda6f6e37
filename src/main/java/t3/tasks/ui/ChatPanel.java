package t3.tasks.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Plain Composite; parent and style pass unchanged to SWT.
 */
public class ChatPanel extends Composite
{
  public ChatPanel( Composite parent, int style )
  {
    super( parent, style );
  }
}
