package app.eldanex.gui;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.MongoServerConnection;

/** Checks of the connection, database and collection a tab or tool is opened on. */
final class ConnectionGuard {

    private ConnectionGuard() {
    }

    /** A connection with a database and a collection name. */
    static boolean isValid(MongoServerConnection connection, String databaseName, String collectionName) {
        // Blank means null, empty or whitespace only, so a database or collection named "  "
        // fails.
        return connection != null && !isBlank(databaseName) && !isBlank(collectionName);
    }

    static boolean isBlank(String name) {
        return StringUtils.isBlank(name);
    }

    /**
     * Unlike isBlank, this accepts whitespace, so " " counts as not empty.
     */
    static boolean isEmpty(String name) {
        return StringUtils.isEmpty(name);
    }
}
