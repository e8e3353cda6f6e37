/*
 * Converts the styled parts of a line into SWT style ranges placed in a whole block's text, by
 * adding the line's start offset to each part's offset. `map` handles normal lines, and
 * `mapHeading` builds on it to add the heading font for the level. Fonts and colours are set once
 * through the Builder and copied into final fields; the mapper neither creates nor disposes them.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

import t3.eldanex.gui.chatGPT.response.markdown.model.InlineNode;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineStyle;

/**
 * Turns styled parts of a line into style ranges: bold, italic, code colours, and heading fonts.
 */
public final class StyleMapper {

   private final Font h1Font;
   private final Font h2Font;
   private final Font h3Font;
   private final Color codeForeground;
   private final Color codeBackground;

   private StyleMapper(Builder builder) {
      this.h1Font = builder.h1Font;
      this.h2Font = builder.h2Font;
      this.h3Font = builder.h3Font;
      this.codeForeground = builder.codeForeground;
      this.codeBackground = builder.codeBackground;
   }

   public static Builder builder() {
      return new Builder();
   }

   /** The range of a part of a normal line, or null for plain text. */
   public StyleRange map(InlineNode node, int baseOffset) {
      // Callers must skip a null result; plain and empty parts get no range, so the widget's
      // default style shows there.
      if (node.getStyle() == InlineStyle.PLAIN || node.getLength() == 0) {
         return null;
      }
      StyleRange range = new StyleRange();
      // The node offset is relative to its line, and baseOffset is where that line starts in the
      // block: base 40 plus offset 6 gives start 46.
      range.start = baseOffset + node.getOffset();
      range.length = node.getLength();
      switch (node.getStyle()) {
         case BOLD -> range.fontStyle = SWT.BOLD;
         case ITALIC -> range.fontStyle = SWT.ITALIC;
         // If codeColors was never called, both colours are null and the widget's default colours
         // show.
         case INLINE_CODE -> {
            range.foreground = codeForeground;
            range.background = codeBackground;
         }
         default -> {
         }
      }
      return range;
   }

   /** The range of a part of a heading line: the heading's font, keeping code colours. */
   public StyleRange mapHeading(InlineNode node, int baseOffset, int level) {
      // An empty part gets no range even inside a heading, since a zero-length range would style
      // nothing.
      if (node.getLength() == 0) {
         return null;
      }
      StyleRange range = map(node, baseOffset);
      // A plain part of a heading still needs a range to carry the heading font.
      if (range == null) {
         range = new StyleRange();
         range.start = baseOffset + node.getOffset();
         range.length = node.getLength();
      }
      // Levels 1 and below take h1Font, level 2 takes h2Font, and any other level takes h3Font:
      // level 0 gets h1Font and level 5 gets h3Font.
      range.font = level <= 1 ? h1Font : level == 2 ? h2Font : h3Font;
      return range;
   }

   /**
    * Entries left unset stay null in the built mapper. Each build call copies the values as they
    * are at that moment.
    */
   public static final class Builder {
      private Font h1Font;
      private Font h2Font;
      private Font h3Font;
      private Color codeForeground;
      private Color codeBackground;

      public Builder h1Font(Font font) {
         this.h1Font = font;
         return this;
      }

      public Builder h2Font(Font font) {
         this.h2Font = font;
         return this;
      }

      public Builder h3Font(Font font) {
         this.h3Font = font;
         return this;
      }

      public Builder codeColors(Color foreground, Color background) {
         this.codeForeground = foreground;
         this.codeBackground = background;
         return this;
      }

      public StyleMapper build() {
         return new StyleMapper(this);
      }
   }
}
