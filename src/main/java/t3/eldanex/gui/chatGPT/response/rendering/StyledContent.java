package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.List;

import org.eclipse.swt.custom.StyleRange;

/**
 * The display text of a text block with the style ranges that lie over it.
 */
public record StyledContent(String text, List<StyleRange> styleRanges) {

	public StyleRange[] getStyleRanges() {
		// Returns a new array on each call, but the ranges in it are the list's own objects.
		return styleRanges.toArray(new StyleRange[0]);
	}
}
