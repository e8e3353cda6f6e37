package t3.utils.explain;

/**
 * How much an explain reports, as the server's verbosity names say.
 */
public enum ExplainVerbosity {
    /**
     * Each constant carries the exact verbosity string the server expects.
     */
    QUERY_PLANNER("queryPlanner"),
    EXECUTION_STATS("executionStats"),
    ALL_PLANS_EXECUTION("allPlansExecution");

    private final String serverName;

    ExplainVerbosity(String serverName) {
        this.serverName = serverName;
    }

    /** The name the explain command takes. */
    public String getServerName() {
        return serverName;
    }
}
