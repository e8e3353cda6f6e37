package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes the text widget a text block of an answer is shown in; the renderer sets its text and
 * styles.
 */
@FunctionalInterface
public interface TextFactory {
   /**
    * Returns the widget; the caller then applies the text and style ranges.
    */
   StyledText render(Composite parent, String text);
}
