package app.support.tools;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The outcome of one support check: its status, a one-line summary, named facts, the requests it
 * made, and how long it took.
 */
public final class CheckResult {

	private final String name;
	private final CheckStatus status;
	private final String summary;
	private final Map<String, String> facts;
	private final List<Evidence> evidence;
	private final Duration duration;

	private CheckResult(String name, CheckStatus status, String summary, Map<String, String> facts,
			List<Evidence> evidence, Duration duration) {
		this.name = name;
		this.status = Objects.requireNonNull(status, "status");
		this.summary = summary;
		// Copied so that later changes to the caller's map do not reach the result; the insertion
		// order is kept.
		this.facts = Collections.unmodifiableMap(new LinkedHashMap<>(facts));
		// A null facts map, a null evidence list or a null evidence item throws here.
		this.evidence = List.copyOf(evidence);
		// A null duration counts as zero.
		this.duration = duration == null ? Duration.ZERO : duration;
	}

	/**
	 * @param type the check.
	 * @param status how it came out.
	 * @param summary one line.
	 * @param facts named values it found, in order.
	 * @param evidence the requests it made.
	 */
	public static CheckResult of(Enum type, CheckStatus status, String summary, Map<String, String> facts,
			List<Evidence> evidence) {
		// The name is the constant's name, such as OPERATING_SYSTEM. The duration stays zero until
		// withElapsed.
		return new CheckResult(type.name(), status, summary, facts, evidence, Duration.ZERO);
	}

	/** A check that could not run, for the given reason. */
	public static CheckResult unavailable(Enum type, String reason) {
		return new CheckResult(type.name(), CheckStatus.NOT_AVAILABLE, reason, Map.of(), List.of(), Duration.ZERO);
	}

	/** This result with the time the check took. */
	public CheckResult withElapsed(Duration elapsed) {
		// Returns a new result; this one keeps its own duration.
		return new CheckResult(name, status, summary, facts, new ArrayList<>(evidence), elapsed);
	}

	public String getName() {
		return name;
	}

	public CheckStatus getStatus() {
		return status;
	}

	public String getSummary() {
		return summary;
	}

	public Map<String, String> getFacts() {
		return facts;
	}

	public List<Evidence> getEvidence() {
		return evidence;
	}

	public Duration getDuration() {
		return duration;
	}
}
