package t3.eldanex.gui.chatGPT.response.markdown.inline;

import t3.eldanex.gui.chatGPT.response.markdown.model.InlineNode;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineStyle;
import t3.eldanex.gui.chatGPT.response.markdown.model.ParseResult;

public final class InlineCodeParser {
   private static final char CODE_MARKER = '`';

   /**
    * Attempts to parse inline code starting at the given position.
    * 
    * @param text the complete text being parsed
    * @param position the position to check for code marker
    * @param baseOffset the offset for created nodes
    * @return ParseResult with the code node or unchanged position
    */
   public ParseResult tryParse(String text, int position, int baseOffset) {
      if (!isCodeStart(text, position)) {
         return ParseResult.noMatch(position);
      }

      // Content runs to the next backtick with no escaping, so "`a`b`" yields "a" and leaves the
      // last backtick for later.
      int closingIndex = text.indexOf(CODE_MARKER, position + 1);

      // indexOf gives -1 when no closing backtick follows, which makes a lone backtick literal
      // text.
      if (closingIndex <= position) {
         return ParseResult.noMatch(position);
      }

      String content = text.substring(position + 1, closingIndex);
      InlineNode node = InlineNode.of(content, baseOffset, InlineStyle.INLINE_CODE);
      return ParseResult.matched(node, closingIndex + 1);
   }

   /**
    * Checks if an inline code marker (`) starts at the given position.
    * 
    * @param text the text to check
    * @param position the position to check for code marker
    * @return true if code marker is present
    */
   public boolean isCodeStart(String text, int position) {
      // Guards charAt against negative positions, which would otherwise throw.
      if (position < 0) {
         return false;
      }
      return position < text.length() && text.charAt(position) == CODE_MARKER;
   }
}
