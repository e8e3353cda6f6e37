/*
 * Walks the answer line by line, collecting text lines as Paragraphs until a fence line flushes
 * them into a TextBlock. A fence line's following lines, up to the next line that starts with a
 * fence, become a CodeBlock for "chart" or a HeadingBlock for any other language. parseLine turns
 * each text line into display text plus styled nodes. Inline code, bold and italic are tried at
 * each position, and unmatched characters are buffered as plain text.
 */
package t3.eldanex.gui.chatGPT.response.markdown;

import java.util.ArrayList;
import java.util.List;

import t3.eldanex.gui.chatGPT.response.markdown.inline.BoldParser;
import t3.eldanex.gui.chatGPT.response.markdown.inline.InlineCodeParser;
import t3.eldanex.gui.chatGPT.response.markdown.inline.ItalicParser;
import t3.eldanex.gui.chatGPT.response.markdown.model.CodeBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.HeadingBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineNode;
import t3.eldanex.gui.chatGPT.response.markdown.model.InlineStyle;
import t3.eldanex.gui.chatGPT.response.markdown.model.MarkdownBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.Paragraph;
import t3.eldanex.gui.chatGPT.response.markdown.model.ParseResult;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextBlock;

/**
 * Splits an answer into blocks: fenced "chart" blocks, other fenced code snippets, and runs of
 * text lines. Text lines keep "#", "##" and "###" headings and inline **bold**, *italic* and
 * `code`; a fence still open at the end (an answer still streaming in) runs to the end.
 */
public class MarkdownParser {

	private static final String FENCE = "```";
	private static final String CHART_LANGUAGE = "chart";

	private final BoldParser boldParser = new BoldParser();
	private final ItalicParser italicParser = new ItalicParser();
	private final InlineCodeParser codeParser = new InlineCodeParser();

	public List<MarkdownBlock> parse(String markdown) {
		List<MarkdownBlock> blocks = new ArrayList<>();
		if (markdown == null || markdown.isEmpty()) {
			return blocks;
		}
		List<Paragraph> text = new ArrayList<>();
		// Turning CRLF into LF first keeps stray carriage returns out of the lines. Limit -1 keeps
		// trailing empty strings, which flushText later trims.
		String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().startsWith(FENCE)) {
				flushText(blocks, text);
				// The trimmed text after the fence is the language: "```chart" gives "chart", and
				// a bare fence gives "", which makes a HeadingBlock.
				String language = line.trim().substring(FENCE.length()).trim();
				StringBuilder code = new StringBuilder();
				int j = i + 1;
				for (; j < lines.length && !lines[j].trim().startsWith(FENCE); j++) {
					if (code.length() > 0) code.append('\n');
					code.append(lines[j]);
				}
				if (CHART_LANGUAGE.equalsIgnoreCase(language)) {
					blocks.add(new CodeBlock(code.toString()));
				} else {
					blocks.add(new HeadingBlock(code.toString(), language));
				}
				// Setting i to j puts i on the closing fence, and the loop's i++ then steps past
				// it. With no closing fence, j equals lines.length and the loop ends.
				i = j;
				continue;
			}
			text.add(parseLine(line));
		}
		flushText(blocks, text);
		return blocks;
	}

	private static void flushText(List<MarkdownBlock> blocks, List<Paragraph> text) {
		// Blank lines at the edges of a text run carry nothing.
		while (!text.isEmpty() && text.get(0).getText().isBlank()) text.remove(0);
		while (!text.isEmpty() && text.get(text.size() - 1).getText().isBlank()) text.remove(text.size() - 1);
		if (!text.isEmpty()) {
			blocks.add(new TextBlock(text));
		}
		text.clear();
	}

	/** One text line: its heading level, if any, and its styled parts. */
	Paragraph parseLine(String line) {
		Integer level = null;
		String body = line;
		int hashes = 0;
		while (hashes < line.length() && line.charAt(hashes) == '#') hashes++;
		// A heading needs one to three hashes and then a space: "## Title" gives level 2 with body
		// "Title", while "#tag" or "#### x" stay plain lines. The bullet rewrite applies only to
		// lines that are not headings.
		if (hashes >= 1 && hashes <= 3 && line.length() > hashes && line.charAt(hashes) == ' ') {
			level = hashes;
			body = line.substring(hashes + 1);
		} else if (line.startsWith("- ") || line.startsWith("* ")) {
			body = "\u2022 " + line.substring(2);
		}

		List<InlineNode> nodes = new ArrayList<>();
		StringBuilder display = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		int position = 0;
		while (position < body.length()) {
			// The offset counts display text plus buffered plain characters not yet flushed, which
			// is exactly where a matched node will start once flushPlain appends the buffer.
			ParseResult result = tryInline(body, position, display.length() + plain.length());
			if (result.isMatched()) {
				flushPlain(nodes, display, plain);
				nodes.add(result.node());
				display.append(result.node().getText());
				position = result.nextPosition();
			} else {
				plain.append(body.charAt(position));
				position++;
			}
		}
		flushPlain(nodes, display, plain);
		return new Paragraph(display.toString(), nodes, level);
	}

	private ParseResult tryInline(String text, int position, int displayOffset) {
		// The first parser that matches at a position wins: inline code, then bold, then italic.
		ParseResult result = codeParser.tryParse(text, position, displayOffset);
		if (!result.isMatched()) result = boldParser.tryParse(text, position, displayOffset);
		if (!result.isMatched()) result = italicParser.tryParse(text, position, displayOffset);
		return result;
	}

	private static void flushPlain(List<InlineNode> nodes, StringBuilder display, StringBuilder plain) {
		if (plain.length() > 0) {
			// The plain node's offset is the display length before its text is appended, so node
			// offsets follow one another in the display text.
			nodes.add(InlineNode.of(plain.toString(), display.length(), InlineStyle.PLAIN));
			display.append(plain);
			plain.setLength(0);
		}
	}
}
