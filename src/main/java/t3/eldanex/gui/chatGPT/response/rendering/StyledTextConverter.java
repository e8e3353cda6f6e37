/*
 * Flattens a TextBlock into one display string plus SWT style ranges. Paragraphs are joined with
 * newlines, a running offset records where each paragraph starts, and the StyleMapper maps every
 * inline node relative to that start.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;

import t3.eldanex.gui.chatGPT.response.markdown.model.Paragraph;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextBlock;

public final class StyledTextConverter {
   private final StyleMapper styleMapper;

   public StyledTextConverter(StyleMapper styleMapper) {
      if (styleMapper == null) {
         throw new IllegalArgumentException("StyleMapper cannot be null");
      }
      this.styleMapper = styleMapper;
   }

   /**
    * Convert a TextBlock to styled content
    *
    * @param textBlock The TextBlock to convert
    * @return StyledContent containing the formatted text and style ranges
    */
   public StyledContent convert(TextBlock textBlock) {
      if (textBlock == null) {
         throw new IllegalArgumentException("TextBlock cannot be null");
      }

      var displayText = new StringBuilder();
      var styleRanges = new ArrayList<StyleRange>();
      int currentOffset = 0;

      var paragraphs = textBlock.getParagraphs();

      // Paragraphs "ab" and "cde" give "ab", a newline, then "cde". Counting the newline puts the
      // second paragraph at offset 3 instead of 2, which keeps its ranges aligned.
      for (int i = 0; i < paragraphs.size(); i++) {
         if (i > 0) {
            displayText.append('\n');
            currentOffset++;
         }

         var paragraph = paragraphs.get(i);
         int paragraphStart = currentOffset;

         var paragraphText = paragraph.getText();
         displayText.append(paragraphText);

         appendStyleRanges(paragraph, paragraphStart, styleRanges);

         currentOffset += paragraphText.length();
      }

      // List.copyOf makes an unmodifiable copy and rejects nulls, which were already filtered out.
      return new StyledContent(
              displayText.toString(),
              List.copyOf(styleRanges)
      );
   }

   private void appendStyleRanges(
           Paragraph paragraph,
           int baseOffset,
           List<StyleRange> styleRanges) {

      // Heading mapping applies only when the paragraph is a heading with a non-null level.
      boolean isHeading = paragraph.isHeading() && paragraph.getHeadingLevel() != null;

      for (var node : paragraph.getNodes()) {
         StyleRange styleRange = isHeading
                 ? styleMapper.mapHeading(node, baseOffset, paragraph.getHeadingLevel())
                 : styleMapper.map(node, baseOffset);

         // Nodes mapped to null add no range.
         if (styleRange != null) {
            styleRanges.add(styleRange);
         }
      }
   }
}
