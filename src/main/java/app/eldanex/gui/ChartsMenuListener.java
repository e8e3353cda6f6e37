/*
 * A selection listener that, on any selection, asks the event hub of the menu builder's window to
 * open the status charts.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ChartsMenuListener extends SelectionAdapter
{
  final MainMenuBuilder window;

  ChartsMenuListener(final MainMenuBuilder a)
  {
    super();
    this.window = a;
  }

  @Override
  public void widgetSelected(final SelectionEvent e)
  {
    this.window.appWindow.getEventHub().openStatusCharts();
  }
}
