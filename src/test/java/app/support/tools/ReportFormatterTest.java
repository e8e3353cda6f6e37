package app.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The support report keeps each check's frame whole and cuts only the replies to fit its length,
 * sharing what is left between them and naming every cut.
 */
class ReportFormatterTest {

	@Test
	void longRepliesAreCutToFitAndShortOnesStayWhole() {
		String longReply = "line of output\n".repeat(500);
		CheckResult result = CheckResult.of(ComputerChecks.Check.OPERATING_SYSTEM, CheckStatus.WARNING, "two commands",
				Map.of("os.name", "Linux"),
				List.of(new Evidence(Evidence.Kind.OS_COMMAND, "/bin/first", longReply, false),
						new Evidence(Evidence.Kind.OS_COMMAND, "/bin/second", "short", true)));
		ReportFormatter formatter = new ReportFormatter(result, "two commands", ReportStatus.USER);

		String whole = formatter.renderTruncated(Integer.MAX_VALUE);
		String cut = formatter.renderTruncated(1_000);

		assertTrue(whole.startsWith("[user] OPERATING_SYSTEM - WARNING"), whole);
		assertFalse(whole.contains("(reply cut to fit the report)"), whole);
		assertTrue(cut.length() <= 1_000, cut.length() + "\n" + cut);
		// The long reply keeps its first lines and names the cut before the next request.
		int note = cut.indexOf("        (reply cut to fit the report)\n");
		assertTrue(cut.indexOf("        line of output\n") < note && note < cut.indexOf("[2] OS_COMMAND  /bin/second"), cut);
		// The short reply keeps its text and the note that it came truncated.
		assertTrue(cut.contains("        short\n        (reply truncated)\n"), cut);
		assertTrue(cut.endsWith("    Facts:\n      os.name: Linux\n"), cut);
	}

	@Test
	void aFrameLongerThanTheLimitLeavesNoReplyText() {
		CheckResult result = CheckResult.of(ComputerChecks.Check.PROXY, CheckStatus.OK, "proxy",
				Map.of(), List.of(new Evidence(Evidence.Kind.SETTING, "proxy", "x".repeat(200), false)));

		String cut = new ReportFormatter(result, null, ReportStatus.ASSISTANT).renderTruncated(10);

		assertTrue(cut.contains("        (reply left out to fit the report)\n"), cut);
		assertFalse(cut.contains("xxx"), cut);
		assertEquals(-1, cut.indexOf("Facts:"), cut);
	}
}
