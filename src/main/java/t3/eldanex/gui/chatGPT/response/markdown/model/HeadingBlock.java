package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * A fenced code snippet (any language but "chart"), shown on its own with copy and insert
 * actions; its content is the code without the fences.
 */
public record HeadingBlock(String content, String language) implements MarkdownBlock {

	/**
	 * Gives only the code; the language comes from language().
	 */
	public String getContent() {
		return content;
	}
}
