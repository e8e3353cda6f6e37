package t3.eldanex.gui.chatGPT.response.markdown.inline;

import t3.eldanex.gui.chatGPT.response.markdown.model.InlineNode;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineStyle;
import t3.eldanex.gui.chatGPT.response.markdown.model.ParseResult;

/**
 * Parses italic text enclosed in single asterisks (*text*).
 */
public final class ItalicParser {
   private static final char ITALIC_MARKER = '*';

   /**
    * Attempts to parse italic text starting at the given position.
    * 
    * @param text the complete text being parsed
    * @param position the position to check for italic marker
    * @param baseOffset the offset for created nodes
    * @return ParseResult with the italic node or unchanged position
    */
   public ParseResult tryParse(String text, int position, int baseOffset) {
      if (!isItalicStart(text, position)) {
         return ParseResult.noMatch(position);
      }

      // Scanning starts after the opening star, so an empty "**" pair is never italic here.
      int closingIndex = findClosingMarker(text, position + 1);

      // Catches the -1 from a missing closing star; "*a" stays unparsed.
      if (closingIndex <= position) {
         return ParseResult.noMatch(position);
      }

      String content = text.substring(position + 1, closingIndex);
      InlineNode node = InlineNode.of(content, baseOffset, InlineStyle.ITALIC);
      // For "*ab*" at 0 the result resumes at 4.
      return ParseResult.matched(node, closingIndex + 1);
   }

   /**
    * Checks if an italic marker (*) starts at the given position.
    * 
    * @param text the text to check
    * @param position the position to check for italic start
    * @return true if italic marker is present and not part of bold marker
    */
   public boolean isItalicStart(String text, int position) {
      // A single star that touches another star on either side is left to the bold parser.
      if (position >= text.length() || text.charAt(position) != ITALIC_MARKER) {
         return false;
      }

      if (position > 0 && text.charAt(position - 1) == ITALIC_MARKER) {
         return false;
      }
      if (position + 1 < text.length() && text.charAt(position + 1) == ITALIC_MARKER) {
         return false;
      }
      return true;
   }

   /**
    * Returns the first lone star, skipping any star that is part of a double; -1 when none exists.
    */
   private int findClosingMarker(String text, int startPosition) {
      for (int i = startPosition; i < text.length(); i++) {
         if (text.charAt(i) == ITALIC_MARKER && !isAdjacentToMarker(text, i)) {
            return i;
         }
      }
      return -1;
   }

   private boolean isAdjacentToMarker(String text, int position) {
      boolean nextIsMarker = position + 1 < text.length() && text.charAt(position + 1) == ITALIC_MARKER;
      boolean prevIsMarker = position > 0 && text.charAt(position - 1) == ITALIC_MARKER;
      return nextIsMarker || prevIsMarker;
   }
}
