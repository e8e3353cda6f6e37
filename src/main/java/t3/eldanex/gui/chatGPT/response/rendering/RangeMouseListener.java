package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

/**
 * A double click inside a styled part of an answer (bold, italic, code) selects that whole part,
 * so a value or name can be copied in one go.
 */
final class RangeMouseListener extends MouseAdapter {

   final MarkdownRenderer renderer;
   private final StyledText text;
   private final StyleRange[] ranges;

   RangeMouseListener(MarkdownRenderer renderer, StyledText text, StyleRange[] ranges) {
      this.renderer = renderer;
      this.text = text;
      this.ranges = ranges;
   }

   @Override
   public void mouseDoubleClick(MouseEvent e) {
      int offset;
      // A point with no character under it throws here or gives -1; both select nothing.
      try {
         offset = text.getOffsetAtPoint(new Point(e.x, e.y));
      } catch (IllegalArgumentException outside) {
         return;
      }
      if (offset < 0) {
         return;
      }
      // The first range holding the offset wins. Its end is exclusive, so a click just past a part
      // selects nothing.
      for (StyleRange range : ranges) {
         if (offset >= range.start && offset < range.start + range.length) {
            text.setSelection(range.start, range.start + range.length);
            return;
         }
      }
   }
}
