/*
 * Immutable description of one shell script and how its run is handled: an optional label, a
 * limit, and flags for redirecting queries and for fetching shell status and environment
 * afterwards. The shorter constructors chain to the full one, filling label null, limit 0,
 * redirectQueries false and fetchShellEnvironment false where not given.
 */
package t3.utils.shell;

import app.utils.FlagStringDecoder;

/**
 * Holds command to execute and flags to control the handling of the execution.
 *
 * @see ShellOutput
 */
public final class ShellCommand {
    private final String command;
    private final String label;
    /**
     * 0 whenever a constructor without a limit argument is used.
     */
    private final int limit;
    private final boolean redirectQueries;
    private final boolean fetchShellStatus;
    private final boolean fetchShellEnvironment;

    public ShellCommand(String command, boolean fetchShellStatus) {
        this(command, fetchShellStatus, false);
    }

    public ShellCommand(String command, boolean fetchShellStatus, boolean fetchShellEnvironment) {
        this(command, 0, false, fetchShellStatus, fetchShellEnvironment);
    }

    public ShellCommand(String command, int limit, boolean redirectQueries, boolean fetchShellStatus,
                        boolean fetchShellEnvironment) {
        this(command, null, limit, redirectQueries, fetchShellStatus, fetchShellEnvironment);
    }

    public ShellCommand(String command, String label, int limit, boolean redirectQueries, boolean fetchShellStatus,
                        boolean fetchShellEnvironment) {
        this.command = command;
        this.label = label;
        this.limit = limit;
        this.redirectQueries = redirectQueries;
        this.fetchShellStatus = fetchShellStatus;
        this.fetchShellEnvironment = fetchShellEnvironment;
    }

    public String getCommand() { return command; }

    public String getLabel() { return label; }

    public int getLimit() { return limit; }

    public boolean isRedirectQueries() {
        return redirectQueries;
    }

    public boolean isFetchShellStatus() {
        return fetchShellStatus;
    }

    public boolean isFetchShellEnvironment() { return fetchShellEnvironment; }

    @Override
    public String toString() {
        // Leaves out label and limit, and passes the command through FlagStringDecoder.truncate
        // with 512.
        return "ShellCommand{" +
                "command='" + FlagStringDecoder.truncate(command, 512) + '\'' +
                ", redirectQueries=" + redirectQueries +
                ", fetchShellStatus=" + fetchShellStatus +
                ", fetchShellEnvironment=" + fetchShellEnvironment +
                '}';
    }
}
