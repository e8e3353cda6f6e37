package app.eldanex.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A Styler that displays a text in bold.
 */
class EmphasisStyler extends Styler {

  @Override
  public void applyStyles(TextStyle textStyle) {
    // fontStyle exists only on StyleRange; for any other TextStyle the bold font set below alone
    // makes the text bold.
    if (textStyle instanceof StyleRange range) {
      range.fontStyle = SWT.BOLD;
    }
    // The bold variant of the default font from the shared registry, so no font is allocated here.
    textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
  }
}
