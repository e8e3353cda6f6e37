package t3.utils.logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts over the saved MongoDB connections for the general usage event: how many of each kind,
 * which colours are used, and which external tool setups occur how often.
 */
class ConnectionStats {
	/**
	 * Plain counters with no checks of their own. The kinds are counted separately, so their sums
	 * need not equal the total.
	 */
	int totalNumConnections;
	int numLocalConnections;
	int numNetworkConnections;
	int numOtherConnections;
	int numAtlasConnections;
	int numCosmosDBConnections;
	int numDocumentDBConnections;
	int numDirectConnections;
	int numRsOrClusterConnections;
	int numColouredConnections;
	/**
	 * A set, so a colour used by several connections is counted once.
	 */
	final Set<Object> colours = new HashSet<>();
	/**
	 * Each tool map counts how many connections share each distinct setup.
	 */
	final Map<Object, Integer> mongoToolInfo = new HashMap<>();
	final Map<Object, Integer> mongodumpToolInfo = new HashMap<>();
	final Map<Object, Integer> mongorestoreToolInfo = new HashMap<>();
}
