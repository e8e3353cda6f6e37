/*
 * Keeps one ReportGroup per key. When trimTo removes the group whose latest time is oldest, its
 * count and earliest time are stored under a 64-bit murmur3 hash of the key. A later entry with
 * that key then resumes from those values. Once maxEvicted starts are stored, further evicted
 * groups are dropped and overflowed is set.
 */
package t3.mcp.logcollector;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups entries by key; an evicted group's count and earliest time are kept under the key's hash
 * and handed back when the key is added again.
 */
final class LogEntryGroups {

	static final int MAX_GROUPS = 100_000;

	private final boolean newestFirst;
	private final int maxEvicted;
	private final Map<String, ReportGroup> groups = new HashMap<>();
	private final Map<Long, GroupStart> evicted = new HashMap<>();
	private boolean overflowed;

	LogEntryGroups(boolean newestFirst, int maxEvicted) {
		this.newestFirst = newestFirst;
		this.maxEvicted = maxEvicted;
	}

	void add(String key, LogEntry entry) {
		groups.computeIfAbsent(key, ignored -> {
			long hashedKey = hashKey(key);
			// Gives null when the key was never evicted. remove makes each stored start be used
			// once.
			return new ReportGroup(key, evicted.remove(hashedKey));
		}).add(entry, newestFirst);
	}

	int size() {
		return groups.size();
	}

	/**
	 * The smallest of the groups' latest times, or null with no groups.
	 */
	Instant firstTimestamp() {
		return groups.values().stream()
				.map(ReportGroup::latestTime)
				.min(Comparator.naturalOrder())
				.orElse(null);
	}

	void trimTo(int limit) {
		// Removes at most one group per call, so calling it after each add keeps the size at
		// limit.
		if (groups.size() <= limit) return;
		groups.values().stream()
				.min(Comparator.comparing(ReportGroup::latestTime))
				.ifPresent(this::evict);
	}

	private void evict(ReportGroup group) {
		groups.remove(group.key);
		if (evicted.size() >= maxEvicted) {
			overflowed = true;
			return;
		}
		evicted.put(hashKey(group.key), new GroupStart(group.count, group.earliest));
	}

	boolean isOverflowed() {
		return overflowed;
	}

	List<LogGroup> topGroups(int limit) {
		Comparator<ReportGroup> comparator = Comparator.comparing(ReportGroup::latestTime);
		return groups.values().stream()
				.sorted(newestFirst ? comparator.reversed() : comparator)
				.limit(limit)
				.map(ReportGroup::toGroupedEntry)
				.toList();
	}

	/**
	 * The evicted map is keyed by this long rather than by the full key text.
	 */
	private static long hashKey(String key) {
		return Hashing.murmur3_128().hashString(key, StandardCharsets.UTF_8).asLong();
	}
}
