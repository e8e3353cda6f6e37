/*
 * Calls the tool's resize method each time the watched control is resized.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class ControlResizeListener extends ControlAdapter {
  final ActivatableTool target;

  ControlResizeListener(final ActivatableTool tool) {
    super();
    this.target = tool;
  }

  @Override
  public void controlResized(final ControlEvent event) {
    this.target.resize();
  }
}
