/*
 * Renders a StyledString segment in the bold form of the JFace default font, taken from the shared
 * font registry.
 */
package app.eldanex.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.TextStyle;

class BoldStyler extends Styler
{
  @Override
  public void applyStyles(final TextStyle textStyle)
  {
    textStyle.font = JFaceResources.getFontRegistry()
      .getBold(JFaceResources.DEFAULT_FONT);
  }
}
