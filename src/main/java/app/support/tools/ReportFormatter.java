package app.support.tools;

import java.util.List;

/**
 * Renders a {@code CheckResult} into the line-oriented support report format.
 */
final class ReportFormatter {

	private static final String INDENT_1 = "  ";
	private static final String INDENT_2 = INDENT_1 + INDENT_1;
	private static final String INDENT_3 = INDENT_2 + INDENT_1;
	private static final String INDENT_4 = INDENT_3 + INDENT_1;
	private static final String OMITTED_REPLY_NOTE = "(reply left out to fit the report)";

	/**
	 * No length bound.
	 */
	private static final int MAX_LENGTH = Integer.MAX_VALUE;

	private final CheckResult result;
	private final String description;
	private final ReportStatus source;

	/**
	 * @param result the check result.
	 * @param description the check's description.
	 * @param source the label shown first in the report.
	 */
	ReportFormatter(CheckResult result, String description, ReportStatus source) {
		this.result = result;
		this.description = description;
		this.source = source;
	}

	/**
	 * Renders the report, with the replies cut to fit a limit on its length. The cut is named in
	 * the report.
	 *
	 * @param maxLength the limit, in characters.
	 * @return the report, whole when it fits, else with its replies cut.
	 */
	String renderTruncated(int maxLength) {
		// The first rendering has no bound. If it fits, it is returned unchanged.
		String full = render(new LengthBudget(MAX_LENGTH));
		if (full.length() <= maxLength) {
			return full;
		}
		// The frame is kept whole: the replies get what is left over.
		int frame = render(new LengthBudget(0)).length();
		// Only the replies shrink. When the frame alone is longer than maxLength, the result is
		// longer as well. With maxLength 1000 and a frame of 400, the replies share 600.
		return render(new LengthBudget(Math.max(0, maxLength - frame)));
	}

	private String render(LengthBudget budget) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append(source.getLabel()).append("] ")
				.append(result.getName()).append(" - ").append(result.getStatus())
				.append(" (").append(Formats.formatDuration(result.getDuration())).append(")\n");
		appendRequested(builder);
		appendExchanges(builder, budget);
		appendResult(builder);
		return builder.toString();
	}

	private void appendRequested(StringBuilder builder) {
		builder.append(INDENT_1).append("Requested: ").append(result.getName());
		if (description != null && !description.isBlank()) {
			builder.append(" - ").append(Formats.sanitizeSingleLine(description));
		}
		builder.append('\n');
	}

	private void appendExchanges(StringBuilder builder, LengthBudget budget) {
		builder.append(INDENT_1).append("Requests and replies:\n");
		List<Evidence> exchanges = result.getEvidence();
		// With no evidence the note is written and the loop below does not run.
		if (exchanges.isEmpty()) {
			builder.append(INDENT_2).append("(no request was recorded)\n");
		}
		int remaining = budget.getLimit();
		for (int index = 0; index < exchanges.size(); index++) {
			Evidence exchange = exchanges.get(index);
			builder.append(INDENT_2).append('[').append(index + 1).append("] ")
					.append(exchange.getKind()).append("  ")
					.append(Formats.sanitizeSingleLine(exchange.getRequest())).append('\n');
			// Each reply gets an equal share of what is left; only what it uses beyond its rendering
			// without budget is taken from the rest.
			int replyLength = appendReply(new StringBuilder(), exchange, new LengthBudget(0));
			// The budget is shared equally among the replies still to come. With 600 left and 3
			// replies, the first gets 200. If it uses 50 extra, the other two get 275 each.
			int give = remaining / (exchanges.size() - index);
			// Clamped so that a reply rendering shorter with its share never adds to what is left.
			remaining -= Math.max(0, appendReply(builder, exchange, new LengthBudget(give)) - replyLength);
		}
	}

	/**
	 * Renders the reply shown with an exchange line.
	 *
	 * @param builder receives the reply.
	 * @param exchange the exchange whose reply is rendered.
	 * @param budget how much of the reply may be kept.
	 * @return how much was appended to {@code builder}.
	 */
	private static int appendReply(StringBuilder builder, Evidence exchange, LengthBudget budget) {
		int start = builder.length();
		String reply = replyText(exchange);
		// A reply is cut only when it renders longer than both its budget and the omission note, 4
		// + 34 + 1 = 39 characters. Shorter replies stay whole even with no budget, since the note
		// would save nothing.
		if (reply.isBlank()) {
			builder.append(INDENT_4).append("(empty reply)\n");
		} else if (textHeight(reply) > Math.max(budget.getLimit(), lineHeight(OMITTED_REPLY_NOTE))) {
			// Too long for the budget: keep what fits and name the cut.
			appendCut(builder, reply, budget);
		} else {
			appendPlain(builder, reply);
		}
		// This note comes from the exchange's own flag and is added whether or not the reply was
		// cut here.
		if (exchange.isTruncated()) {
			builder.append(INDENT_4).append("(reply truncated)\n");
		}
		// Returns the appended length so that renderings with different budgets can be compared.
		return builder.length() - start;
	}

	/**
	 * The reply without the blank lines above it and the whitespace after it.
	 *
	 * @return the reply.
	 */
	private static String replyText(Evidence exchange) {
		String reply = Formats.sanitizeMultiLine(exchange.getReply());
		int start = 0;
		// Skips past every line that holds only spaces and tabs, stopping at the first other
		// character. "\n  \n  x" becomes "  x", which keeps the first real line's indentation.
		for (int index = 0; index < reply.length(); index++) {
			char character = reply.charAt(index);
			if (character == '\n') {
				start = index + 1;
			} else if (character != ' ' && character != '\t') {
				break;
			}
		}
		return reply.substring(start).stripTrailing();
	}

	/**
	 * Counts the characters text takes, the way {@link #appendPlain(StringBuilder, String)} renders
	 * it: each line is indented, and an empty one stays empty.
	 *
	 * @param text the reply.
	 * @return how many characters it takes.
	 */
	private static int textHeight(String text) {
		int height = 0;
		// A limit of -1 keeps empty pieces, so every line break is counted, as in appendPlain.
		for (String line : text.split("\n", -1)) {
			height += lineHeight(line);
		}
		return height;
	}

	/**
	 * @param line one line of the reply.
	 * @return how many characters it takes once rendered, its line break included.
	 */
	static int lineHeight(String line) {
		// An empty line costs just its break. "abc" costs 4 + 3 + 1 = 8.
		return line.isEmpty() ? 1 : INDENT_4.length() + line.length() + 1;
	}

	/**
	 * Keeps as much of {@code reply} as the budget allows, and names the cut.
	 *
	 * @param builder receives the kept lines.
	 * @param reply the reply, already free of leading blank lines.
	 * @param budget how much of the reply may be kept.
	 */
	private static void appendCut(StringBuilder builder, String reply, LengthBudget budget) {
		StringBuilder kept = new StringBuilder();
		BudgetTruncator truncator = new BudgetTruncator(budget);
		for (String line : reply.split("\n", -1)) {
			// A null result ends the reply. A prefix shorter than the line is appended, and then
			// the loop stops.
			String prefix = truncator.truncate(line);
			if (prefix == null) {
				break;
			}
			// Empty lines get no indent, which matches lineHeight and appendPlain.
			kept.append(prefix.isEmpty() ? "" : INDENT_4 + prefix).append('\n');
			if (prefix.length() < line.length()) {
				// The line was cut: nothing after it fits.
				break;
			}
		}
		// When no line fits, the omission note replaces the cut note.
		if (kept.length() == 0) {
			builder.append(INDENT_4).append(OMITTED_REPLY_NOTE).append('\n');
			return;
		}
		builder.append(kept).append(INDENT_4).append("(reply cut to fit the report)\n");
	}

	private void appendResult(StringBuilder builder) {
		builder.append(INDENT_1).append("Result:\n");
		builder.append(INDENT_2).append("Status:  ").append(result.getStatus()).append('\n');
		builder.append(INDENT_2).append("Summary: ").append(Formats.sanitizeSingleLine(result.getSummary())).append('\n');
		// The facts header is written only when there are facts.
		if (result.getFacts().isEmpty()) {
			return;
		}
		builder.append(INDENT_2).append("Facts:\n");
		result.getFacts().forEach((key, value) -> builder.append(INDENT_3)
				.append(Formats.sanitizeSingleLine(key)).append(": ")
				.append(Formats.sanitizeSingleLine(value)).append('\n'));
	}

	/**
	 * Appends {@code text} indenting each non-empty line.
	 */
	private static void appendPlain(StringBuilder builder, String text) {
		for (String line : text.split("\n", -1)) {
			builder.append(line.isEmpty() ? "" : INDENT_4 + line).append('\n');
		}
	}
}
