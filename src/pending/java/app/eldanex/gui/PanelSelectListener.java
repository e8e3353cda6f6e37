/*
 * Forwards every selection on the widget to the onSelect handler of the tab held by the context
 * menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelSelectListener extends SelectionAdapter
{
  final ViewContextMenu panel;

  PanelSelectListener(final ViewContextMenu a)
  {
    super();
    this.panel = a;
  }
  
  @Override
  public void widgetSelected(final SelectionEvent e)
  {
    this.panel.tab.handler.onSelect();
  }
}
