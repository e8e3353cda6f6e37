package t3.eldanex.gui.chatGPT.response.markdown.model;

import java.util.List;

/**
 * Consecutive lines of running text, one paragraph per line.
 */
public record TextBlock(List<Paragraph> paragraphs) implements MarkdownBlock {

	public TextBlock {
		// Copied so the block, compared by value, cannot change afterwards.
		paragraphs = List.copyOf(paragraphs);
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}
}
