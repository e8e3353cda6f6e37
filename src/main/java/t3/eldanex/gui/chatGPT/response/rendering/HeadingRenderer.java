package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows a code snippet of an answer (with whatever actions the host offers for it).
 */
@FunctionalInterface
public interface HeadingRenderer {
   /**
    * Called with the composite the snippet's widgets go into, and the snippet's text.
    */
   void render(Composite parent, String text);
}
