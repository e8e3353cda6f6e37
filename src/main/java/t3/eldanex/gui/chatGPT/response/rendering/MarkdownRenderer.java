/*
 * Parses markdown into blocks and turns each into SWT widgets: code and heading blocks go to the
 * optional renderers from the builder, and text blocks become StyledText widgets with inline style
 * ranges. render draws all blocks straight into the parent. updateIncremental wraps each block in
 * its own composite and keeps the blocks and composites in two parallel lists, so the next call
 * rebuilds only from the first change. Created fonts are tracked and freed by dispose, which also
 * runs when the builder's composite is disposed.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import eldanex.gui.chatGPT.ModelSettings;
import t3.eldanex.gui.chatGPT.response.markdown.MarkdownParser;
import t3.eldanex.gui.chatGPT.response.markdown.model.CodeBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.HeadingBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.MarkdownBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextBlock;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class MarkdownRenderer {
   private final Font baseFont;
   private final HeadingRenderer headingRenderer;
   private final TextFactory textFactory;
   private final BlockRenderer blockRenderer;

   private final MarkdownParser parser;
   private final StyleMapper styleMapper;
   private final StyledTextConverter converter;
   /**
    * Every font from createFont is kept here so that dispose can free it, since SWT fonts hold
    * native resources until disposed.
    */
   private final List<Font> createdFonts;
   /**
    * State from the last updateIncremental call, index-aligned with blockComposites; render leaves
    * both lists untouched.
    */
   private final List<MarkdownBlock> previousBlocks = new java.util.ArrayList<>();
   private final List<Composite> blockComposites = new java.util.ArrayList<>();

   MarkdownRenderer(MarkdownRendererBuilder builder) {
      this.headingRenderer = builder.headingRenderer;
      this.textFactory = builder.textFactory;
      this.blockRenderer = builder.blockRenderer;
      createdFonts = new ArrayList<>();

      builder.composite.addDisposeListener(e -> dispose());

      var baseFontData = builder.composite.getFont().getFontData()[0];
      baseFont = createFont(builder.composite, baseFontData, 0, SWT.NORMAL);

      this.parser = new MarkdownParser();

      // Heading fonts are bold and 6, 4 and 2 points above the base, so a 10-point base gives 16,
      // 14 and 12.
      Font h1Font = createFont(builder.composite, baseFontData, 6, SWT.BOLD);
      Font h2Font = createFont(builder.composite, baseFontData, 4, SWT.BOLD);
      Font h3Font = createFont(builder.composite, baseFontData, 2, SWT.BOLD);

      this.styleMapper = StyleMapper.builder()
              .h1Font(h1Font)
              .h2Font(h2Font)
              .h3Font(h3Font)
              .codeColors(ModelSettings.FOREGROUND_COLOR, ModelSettings.BACKGROUND_COLOR)
              .build();
      this.converter = new StyledTextConverter(styleMapper);
   }

   public static MarkdownRendererBuilder builder(Composite composite) {
      return new MarkdownRendererBuilder(composite);
   }

   public void render(Composite parent, String markdown) {
      List<MarkdownBlock> blocks = parser.parse(markdown);

      MarkdownBlock previousBlock = null;

      for (MarkdownBlock block : blocks) {
         renderBlock(parent, block, previousBlock);
         previousBlock = block;
      }
   }

   /**
    * Re-renders only the blocks from the first one that differs from the previous update.
    */
   public void updateIncremental(Composite parent, String markdown) {
      List<MarkdownBlock> newBlocks = parser.parse(markdown);

      // Ends at the first index whose block differs by equals or whose composite was disposed, or
      // else at the shorter length. Old [A,B,C] and new [A,X,C,D] give 1, so X, C and D are
      // rebuilt; old [A,B] and new [A,B,C] give 2, so only C is added.
      int firstChangedIndex = 0;
      int minSize = Math.min(previousBlocks.size(), newBlocks.size());

      for (int i = 0; i < minSize; i++) {
         if (!previousBlocks.get(i).equals(newBlocks.get(i)) || blockComposites.get(i).isDisposed()) {
            firstChangedIndex = i;
            break;
         }
         firstChangedIndex = i + 1;
      }

      // Removing from the end keeps the remaining indices valid; new wrappers are then appended
      // after the kept ones.
      for (int i = blockComposites.size() - 1; i >= firstChangedIndex; i--) {
         Composite comp = blockComposites.remove(i);
         if (!comp.isDisposed()) {
            comp.dispose();
         }
      }

      // Taken from newBlocks, which equals the old block at that index, so a text block after a
      // heading keeps its indent.
      MarkdownBlock previousBlock = firstChangedIndex > 0 ? newBlocks.get(firstChangedIndex - 1) : null;
      for (int i = firstChangedIndex; i < newBlocks.size(); i++) {
         MarkdownBlock block = newBlocks.get(i);

         // Zero-margin wrapper with GridData, so the parent is expected to use a GridLayout;
         // disposing the wrapper disposes the widgets created inside it.
         Composite blockComposite = new Composite(parent, SWT.NONE);
         blockComposite.setLayout(GridLayoutBuilder.create()
                 .margins(0, 0)
                 .build());
         blockComposite.setLayoutData(GridDataBuilder.create()
                 .align(SWT.FILL, SWT.FILL)
                 .grab(true, false)
                 .build());

         renderBlock(blockComposite, block, previousBlock);

         blockComposites.add(blockComposite);
         previousBlock = block;
      }

      previousBlocks.clear();
      previousBlocks.addAll(newBlocks);
   }

   /**
    * After clearing, the next updateIncremental has no previous blocks and builds every block
    * again.
    */
   public void dispose() {
      for (var font : createdFonts) {
         if (null != font && !font.isDisposed()) {
            font.dispose();
         }
      }
      createdFonts.clear();
      previousBlocks.clear();
      blockComposites.clear();
   }

   /**
    * Other block types draw nothing; only text blocks look at the previous block.
    */
   private void renderBlock(Composite parent, MarkdownBlock block, MarkdownBlock previousBlock) {
      if (block instanceof CodeBlock c) {
         renderCodeBlock(parent, c);
      } else if (block instanceof HeadingBlock h) {
         renderHeadingBlock(parent, h);
      } else if (block instanceof TextBlock t) {
         renderTextBlock(parent, t, previousBlock instanceof HeadingBlock);
      }
   }

   /**
    * Without a block renderer, code blocks draw nothing; headings behave the same way without a
    * heading renderer.
    */
   private void renderCodeBlock(Composite parent, CodeBlock codeBlock) {
      if (null != this.blockRenderer) {
         blockRenderer.render(parent, codeBlock.getContent());
      }
   }

   private void renderHeadingBlock(Composite parent, HeadingBlock headingBlock) {
      if (headingRenderer != null) {
         headingRenderer.render(parent, headingBlock.getContent());
      }
   }

   private void renderTextBlock(Composite parent, TextBlock textBlock, boolean afterHeading) {
      var styled = converter.convert(textBlock);
      var text = styled.text();

      StyledText styledText = createTextWidget(parent, text);

      // Text right under a heading gets a 4-pixel top indent, but only when its layout data is
      // GridData.
      if (afterHeading) {
         var ld = styledText.getLayoutData();
         if (ld instanceof GridData) {
            ((GridData) ld).verticalIndent = 4;
         }
      }

      var inlineStyles = styled.getStyleRanges();

      // Redraw stays off while the text, spacing and ranges are set, so the widget paints once;
      // finally restores it even if a step throws.
      styledText.setRedraw(false);
      try {
         styledText.setText(text);
         styledText.setLineSpacing(4);
         styledText.setStyleRanges(inlineStyles);
      } finally {
         styledText.setRedraw(true);
      }

      attachMouseListener(styledText, inlineStyles);
   }

   private void attachMouseListener(StyledText styledText, StyleRange[] newStyles) {
      styledText.addMouseListener(new RangeMouseListener(this, styledText, newStyles));
   }

   /**
    * A supplied TextFactory builds the widget from the text; otherwise this uses a read-only
    * wrapping StyledText with the parent's background, no caret and the base font.
    */
   private StyledText createTextWidget(Composite parent, String text) {
      return null != this.textFactory
              ? textFactory.render(parent, text)
              : createDefaultText(parent);
   }

   private StyledText createDefaultText(Composite parent) {
      var textWidget = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP);

      textWidget.setLayoutData(GridDataBuilder.create()
              .align(SWT.FILL, SWT.FILL)
              .grab(true, false)
              .build());
      textWidget.setBackground(parent.getBackground());
      textWidget.setCaret(null);
      textWidget.setFont(baseFont);
      return textWidget;
   }

   /**
    * Uses the base face name and its height plus heightDelta; each font is recorded in
    * createdFonts.
    */
   private Font createFont(Composite parent, FontData base, int heightDelta, int style) {
      var font = new Font(
              parent.getDisplay(),
              base.getName(),
              base.getHeight() + heightDelta,
              style);
      createdFonts.add(font);
      return font;
   }
}
