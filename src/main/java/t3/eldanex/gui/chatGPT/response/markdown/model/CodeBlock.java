package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * A fenced "chart" block: its content is the chart's JSON.
 */
public record CodeBlock(String content) implements MarkdownBlock {

	/**
	 * Gives the chart's JSON, the same value as content().
	 */
	public String getContent() {
		return content;
	}
}
