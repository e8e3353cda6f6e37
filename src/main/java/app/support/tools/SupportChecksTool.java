package app.support.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.Marker;

/**
 * The support assistant's tool call: runs the picked checks of {@link ComputerChecks}, each within
 * its own time and all within the call's budget, and returns their part of the support report.
 */
public final class SupportChecksTool {

	public static final String TOOL_NAME = "support-checks";
	/**
	 * The text the assistant reads for the tool. It names the checks, so it must follow the Check
	 * constants.
	 */
	public static final String DESCRIPTION = """
			Runs support checks on this computer and returns them as the support report: PROXY names \
			the proxy the program's own connections go through, OPERATING_SYSTEM runs the operating \
			system's version command. Use it for connection or setup problems of the program itself. \
			Each check lists the requests it made and their replies, then its status and facts.""";

	/** How long one check may take. */
	static final Duration CHECK_TIME = Duration.ofSeconds(10);
	/** How long all checks of one call may take together. */
	static final Duration BUDGET = Duration.ofSeconds(30);
	/** The report's length, shared equally among the checks. */
	static final int REPORT_LENGTH = 8_000;

	/** Argument record of the tool. */
	public record Params(
			@JsonProperty(required = false)
			@Description("The checks to run: PROXY, OPERATING_SYSTEM. All of them when left out.")
			List<ComputerChecks.Check> checks) implements Marker {

		/** Reads the raw tool arguments; the names are read case-insensitively. */
		public static Params fromMap(Map<?, ?> raw) {
			return new Params(ValueMap.of(raw).entry("checks").enumList(ComputerChecks.Check.class));
		}
	}

	private final ComputerChecks suite = new ComputerChecks();

	/** Runs the checks of the params, all of them when none is named. */
	public String execute(Params params) {
		// Checks start commands and wait for them, so they must not block the UI thread.
		UiThreadGuard.assertOffUiThread("The support checks");
		// A missing argument or missing list runs every check, in declaration order.
		List<ComputerChecks.Check> checks = params == null || params.checks() == null
				? List.of(ComputerChecks.Check.values()) : params.checks();
		// Relies on ComputerChecks carrying @CheckSuite; without it, info is null.
		CheckSuite info = ComputerChecks.class.getAnnotation(CheckSuite.class);
		StringBuilder report = new StringBuilder(info.title()).append(": ").append(info.summary()).append('\n');
		// One deadline covers the whole call, while each check also gets its own CHECK_TIME.
		TimedCheck timed = new TimedCheck(CHECK_TIME, new Deadline(BUDGET));
		for (ComputerChecks.Check check : checks) {
			// A new Check constant needs a matching @CheckMethod, or this throws
			// IllegalStateException.
			Method method = methodOf(check);
			CheckResult result = timed.run(check, () -> invoke(method));
			report.append(new ReportFormatter(result, method.getAnnotation(CheckMethod.class).description(),
					ReportStatus.ASSISTANT).renderTruncated(REPORT_LENGTH / checks.size()));
		}
		return report.toString();
	}

	/** The check method whose name is the check's in camel case: OPERATING_SYSTEM is operatingSystem. */
	private static Method methodOf(Enum check) {
		for (Method method : ComputerChecks.class.getDeclaredMethods()) {
			if (method.isAnnotationPresent(CheckMethod.class)
					&& method.getName().equalsIgnoreCase(check.name().replace("_", ""))) {
				return method;
			}
		}
		throw new IllegalStateException("no check method for " + check.name());
	}

	/** Calls the check; what it throws is passed on as it is, so the report names its class. */
	private CheckResult invoke(Method method) {
		try {
			// The check methods are package-private, and this class shares their package, so
			// invoke needs no setAccessible.
			return (CheckResult) method.invoke(suite);
		} catch (InvocationTargetException e) {
			// Errors and runtime exceptions thrown by the check are rethrown unwrapped.
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw (RuntimeException) e.getCause();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
