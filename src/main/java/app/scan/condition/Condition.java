package app.scan.condition;

import app.utils.connman.MongoServerConnection;

/**
 * A predicate over a connection.
 */
public interface Condition {

    /**
     * Whether the connection satisfies this condition.
     *
     * @param connection the connection to test
     * @return {@code true} when the connection matches
     */
    boolean accepts(MongoServerConnection connection);
}
