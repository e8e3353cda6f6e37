package pii.page;

import app.query.masking.FieldCategory;

import com.studio3t.pii.scanner.CategoryFinding;
import com.studio3t.pii.scanner.ScanReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies one scan report onto the page trie, per {@link #applyReport(Set, ScanReport)}.
 */
final class ReportMatcher {

	/**
	 * Message thrown when the report names a path that was not sent.
	 */
	static final String UNSENT_PATH_MESSAGE = "The report names a path that was not sent";

	private ReportMatcher() {
	}

	/**
	 * Applies {@code report} onto {@code paths}.
	 *
	 * <ul>
	 *   <li>Each path named by the report merges the categories of its findings, read
	 *       per {@link FieldCategory#ofWireId}.</li>
	 *   <li>A sent path the report did not name is marked generic.</li>
	 *   <li>Two input paths sharing a full path are both marked generic.</li>
	 * </ul>
	 *
	 * @param paths the paths of the request that produced {@code report}.
	 * @param report the decoded scan report.
	 *
	 * @throws IllegalStateException when the report names a path that was not sent, or names
	 *     one twice.
	 */
	static void applyReport(final Set<ScanPath> paths, final ScanReport report) {
		final Map<String, ScanPath> pathsByFullPath = indexByPath(paths);
		for (final var finding : report.findingsReport()) {
			// Removing the entry makes a second finding for the same path miss and throw, and it
			// leaves only the unnamed paths for the loop below.
			final var path = pathsByFullPath.remove(finding.path());
			if (path == null)
				throw new IllegalStateException(UNSENT_PATH_MESSAGE);
			applyFindings(path, finding.categories());
		}
		// Runs after all findings, so a path the report named is never marked generic here.
		for (final var unnamed : pathsByFullPath.values())
			unnamed.getFlag().markGeneric();
	}

	/**
	 * Indexes the sent paths by full path. When two paths share one, the first keeps the
	 * entry and both are marked generic.
	 */
	private static Map<String, ScanPath> indexByPath(final Set<ScanPath> paths) {
		// Twice the path count, and at least 16, keeps the map under the default load factor, so
		// it does not rehash.
		final Map<String, ScanPath> pathsByFullPath = new HashMap<>(Math.max(16, paths.size() * 2));
		for (final var path : paths) {
			final var existing = pathsByFullPath.putIfAbsent(path.getFullPath(), path);
			// The later path is not indexed, so a finding for that full path merges only into the
			// first one, which is already generic.
			if (existing != null && existing != path) {
				existing.getFlag().markGeneric();
				path.getFlag().markGeneric();
			}
		}
		return pathsByFullPath;
	}

	/**
	 * Merges the category of each finding into the verdict of {@code path}.
	 */
	private static void applyFindings(final ScanPath path, final List<CategoryFinding> categories) {
		for (final var category : categories) {
			// A finding without an id passes a null wire id.
			final var wireId = category.id() == null ? null : category.id().wireId();
			path.getFlag().mergeVerdict(FieldCategory.ofWireId(wireId));
		}
	}
}
