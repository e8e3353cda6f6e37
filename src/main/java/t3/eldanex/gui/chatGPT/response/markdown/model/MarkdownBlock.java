package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * One block of a parsed answer: running text, a code snippet, or a chart. Blocks are compared by
 * value, so an unchanged block is not rendered again while an answer streams in.
 */
public sealed interface MarkdownBlock permits TextBlock, HeadingBlock, CodeBlock {
}
