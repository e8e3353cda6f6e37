/*
 * Makes JFace styled text render in italics.
 */
package app.eldanex.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A Styler class that display a text in italic style.
 *
 */
class ItalicStyler extends Styler {

  @Override
  public void applyStyles(TextStyle textStyle) {
    ((StyleRange) textStyle).fontStyle = SWT.ITALIC;
    // Sets both the italic style flag and the italic variant of the default JFace font; the cast
    // above requires the given style to be a StyleRange.
    textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
  }
}
