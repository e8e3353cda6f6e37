/*
 * Checks that a connection and the names under it are usable: a null connection fails, and a name
 * fails when it is null, blank, or contains '<' or '>'.
 */
package app.eldanex.gui;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.MongoServerConnection;

final class ConnectionValidator {

    private ConnectionValidator() {
    }

    static boolean isInvalidName(String name) {
        return StringUtils.isBlank(name) || name.contains("<") || name.contains(">");
    }

    /**
     * For example, database "test" with collection "  " fails because of the blank collection
     * name.
     */
    static boolean isConnectionComplete(MongoServerConnection connection, String database, String collection) {
        return null != connection && !ConnectionValidator.isInvalidName(database) && !ConnectionValidator.isInvalidName(collection);
    }

    static boolean isConnectionNamed(MongoServerConnection connection, String database) {
        return null != connection && !ConnectionValidator.isInvalidName(database);
    }
}
