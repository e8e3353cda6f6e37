/*
 * Refreshes the connection tree by calling the view's updateTree each time the listened-to widget
 * gains focus.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class CollectionFocusAdapter extends FocusAdapter
{

  final OpenConnectionsTreeView view;

  CollectionFocusAdapter(OpenConnectionsTreeView view)
  {
    super();
    this.view = view;
  }

  @Override
public void focusGained(FocusEvent e)
  {
    view.updateTree();
  }
}
