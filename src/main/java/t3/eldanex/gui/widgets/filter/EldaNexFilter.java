package t3.eldanex.gui.widgets.filter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The databases of a connection that are shown in the tree ("CIvisibleDBs"); no names means all
 * databases are shown.
 */
public class EldaNexFilter {

	private final String[] databaseNames;

	public EldaNexFilter() {
		this(new String[0]);
	}

	public EldaNexFilter(String[] databaseNames) {
		// The array is copied, so later changes to the caller's array do not change the filter;
		// null means all databases.
		this.databaseNames = databaseNames == null ? new String[0] : databaseNames.clone();
	}

	/** The names of both filters; an empty filter (all databases) wins. */
	public static EldaNexFilter merge(EldaNexFilter current, EldaNexFilter added) {
		// An empty filter shows all databases, so merging with one (or with null) gives all
		// databases again.
		if (current == null || current.isEmpty() || added == null || added.isEmpty()) {
			return new EldaNexFilter();
		}
		// The union keeps the first filter's order, then the new names without duplicates: [a, b]
		// merged with [b, c] gives [a, b, c].
		Set<String> names = new LinkedHashSet<>(Arrays.asList(current.databaseNames));
		names.addAll(Arrays.asList(added.databaseNames));
		return new EldaNexFilter(names.toArray(new String[0]));
	}

	public String[] getDatabaseNames() {
		// A copy, so callers cannot change the filter's names.
		return databaseNames.clone();
	}

	public boolean isEmpty() {
		return databaseNames.length == 0;
	}

	public boolean accepts(String databaseName) {
		return isEmpty() || Arrays.asList(databaseNames).contains(databaseName);
	}
}
