/*
 * Mutable state shared by one recursive ExplainSummarizer walk: warnings, index names, stage rows
 * and running totals.
 */
package t3.mcp.mongo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ExplainAccumulator {

    final List warnings = new ArrayList<>();

    final Set indexNames = new HashSet<>();

    final List stages = new ArrayList<>();

    final ExplainTotals totals = new ExplainTotals();
}
