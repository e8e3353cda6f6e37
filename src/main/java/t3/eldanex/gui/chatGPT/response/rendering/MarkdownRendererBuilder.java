/*
 * Collects the target composite and the optional heading, text and code-block renderers for a
 * MarkdownRenderer. Any renderer left unset stays null, so headings and code blocks are skipped
 * and text uses a default widget.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.widgets.Composite;

public class MarkdownRendererBuilder {
   final Composite composite;
   HeadingRenderer headingRenderer;
   TextFactory textFactory;
   BlockRenderer blockRenderer;

   /**
    * Created through MarkdownRenderer.builder(composite).
    */
   MarkdownRendererBuilder(Composite composite) {
      this.composite = composite;
   }

   public MarkdownRendererBuilder withHeadingRenderer(HeadingRenderer headingRenderer) {
      this.headingRenderer = headingRenderer;
      return this;
   }

   public MarkdownRendererBuilder withTextFactory(TextFactory textFactory) {
      this.textFactory = textFactory;
      return this;
   }

   public MarkdownRendererBuilder withBlockRenderer(BlockRenderer blockRenderer) {
      this.blockRenderer = blockRenderer;
      return this;
   }

   public MarkdownRenderer build() {
      return new MarkdownRenderer(this);
   }
}
