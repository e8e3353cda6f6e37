package t3.eldanex.gui.chatGPT.response.markdown.model;

import java.util.List;

/**
 * One line of text with its styled parts; a heading line carries its level (1 to 3).
 */
public record Paragraph(String text, List<InlineNode> nodes, Integer headingLevel) {

	public Paragraph {
		// Copied so the paragraph cannot change later; List.copyOf also rejects a null list or
		// null parts.
		nodes = List.copyOf(nodes);
	}

	public String getText() {
		return text;
	}

	public List<InlineNode> getNodes() {
		return nodes;
	}

	/**
	 * A null level marks an ordinary line.
	 */
	public boolean isHeading() {
		return headingLevel != null;
	}

	public Integer getHeadingLevel() {
		return headingLevel;
	}
}
