/*
 * Immutable result of a shell command: its text, how long it took, the shell status afterwards and
 * optional query-redirect data. The shorter constructors set duration to Duration.ZERO and
 * queryInfo to null.
 */
package t3.utils.shell;

import java.time.Duration;

/**
 * Holds output of the command executed by {@link ShellSession},
 * a {@link Duration} and a {@link ShellStatus}.
 *
 * @see ShellSession
 */
public class ShellOutput {
    private final String text;
    private final Duration duration;
    private final ShellStatus status;
    /**
     * Null unless the four-argument constructor received one.
     */
    private final QueryRedirect queryInfo;

    public ShellOutput(String text, ShellStatus status) {
        this(text, Duration.ZERO, status);
    }

    public ShellOutput(String text, Duration duration, ShellStatus status) {
        this(text, duration, status, null);
    }

    public ShellOutput(String text, Duration duration, ShellStatus status, QueryRedirect queryInfo) {
        this.text = text;
        this.duration = duration;
        this.status = status;
        this.queryInfo = queryInfo;
    }

    public String getText() {
        return text;
    }

    public Duration getDuration() {
        return duration;
    }

    public ShellStatus getShellStatus() {
        return status;
    }

    public QueryRedirect getQueryInfo() {
        return queryInfo;
    }

    @Override
    public String toString() {
        // Includes the full text, which can be long.
        return "ShellOutput{" +
                "text='" + text + '\'' +
                ", duration=" + duration +
                ", shellStatus=" + status +
                ", shellQueryInfo=" + queryInfo +
                '}';
    }
}
