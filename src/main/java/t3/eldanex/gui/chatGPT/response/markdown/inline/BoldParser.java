package t3.eldanex.gui.chatGPT.response.markdown.inline;

import t3.eldanex.gui.chatGPT.response.markdown.model.InlineNode;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineStyle;
import t3.eldanex.gui.chatGPT.response.markdown.model.ParseResult;

/**
 * Parses bold text enclosed in double asterisks (**text**).
 */
public final class BoldParser {
   private static final String BOLD_DELIMITER = "**";
   private static final int BOLD_DELIMITER_LENGTH = BOLD_DELIMITER.length();

   /**
    * Attempts to parse bold text starting at the given position.
    * 
    * @param text the complete text being parsed
    * @param position the position to check for bold markers
    * @param baseOffset the offset for created nodes
    * @return ParseResult with the bold node or unchanged position
    */
   public ParseResult tryParse(String text, int position, int baseOffset) {
      if (!isBoldStart(text, position)) {
         return ParseResult.noMatch(position);
      }

      // The search starts after the opening pair, so "****" yields an empty node ending at index 2
      // and "**a" with no closing pair is no match.
      int closingIndex = text.indexOf(BOLD_DELIMITER, position + BOLD_DELIMITER_LENGTH);
      // indexOf returns -1 when no closing pair exists; any real hit is past position, so this
      // only rejects the not-found case.
      if (closingIndex <= position) {
         return ParseResult.noMatch(position);
      }

      String content = text.substring(position + BOLD_DELIMITER_LENGTH, closingIndex);
      InlineNode node = InlineNode.of(content, baseOffset, InlineStyle.BOLD);
      // Resumes just past the closing pair; for "**ab**" at 0 that is 6.
      return ParseResult.matched(node, closingIndex + BOLD_DELIMITER_LENGTH);
   }

   /**
    * Checks if a bold marker (**) starts at the given position.
    * 
    * @param text the text to check
    * @param position the position to check for bold start
    * @return true if bold marker is present
    */
   public boolean isBoldStart(String text, int position) {
      // Two characters are needed, so the last index of the text can never start a marker.
      if (position >= text.length() - 1) {
         return false;
      }
      return text.charAt(position) == '*' && text.charAt(position + 1) == '*';
   }
}
