/*
 * Composite subclass that adds nothing, passing parent and style straight to SWT.
 */
package t3.tasks.ui;

import org.eclipse.swt.widgets.Composite;

public class PlainComposite extends Composite
{
  public PlainComposite( Composite parent, int style )
  {
    super( parent, style );
  }
}
