/*
 * Resolves the path of mongodump or mongorestore for a connection. The connection's own binary is
 * used when the connection does not use the global tool settings and the file exists. Otherwise
 * the tool is looked up by name through `AiSettingsChecker`.
 */
package t3.utils.export.run;

import app.utils.connman.ConnectionSettings;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.tools.ToolBinary;

/**
 * Finds mongodump and mongorestore for a connection: the connection's own tool setting, else the
 * tools folder of the preferences.
 */
public final class Tools {

    private Tools() {
    }

    public static String mongodump(ConnectionSettings settings) {
        // A null settings object, or one set to use the global tool settings, skips the
        // connection's own binary.
        return find(settings == null || settings.isUseGlobalMongoToolSettings() ? null : settings.getMongodumpToolV2(), "mongodump");
    }

    public static String mongorestore(ConnectionSettings settings) {
        return find(settings == null || settings.isUseGlobalMongoToolSettings() ? null : settings.getMongorestoreToolV2(), "mongorestore");
    }

    private static String find(ToolBinary own, String name) {
        // A configured binary that does not exist falls back to the global lookup instead of
        // failing.
        if (own != null && own.exists()) {
            return own.getPath();
        }
        ToolBinary global = AiSettingsChecker.getInstance().findTool(name);
        // Neither path was found, so the export or import stops before mongodump or mongorestore
        // is started.
        if (global == null) {
            throw new IllegalStateException(name + " was not found. Set the MongoDB tools folder in the preferences"
                    + " (or the connection's tools settings).");
        }
        return global.getPath();
    }
}
