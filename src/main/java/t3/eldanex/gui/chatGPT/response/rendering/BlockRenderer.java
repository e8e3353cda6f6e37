/*
 * Contract for drawing a code block's raw content into a given SWT composite.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.widgets.Composite;

@FunctionalInterface
public interface BlockRenderer {
   void render(Composite parent, String codeBlock);
}
