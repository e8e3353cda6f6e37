package app.utils.connman;

import app.utils.ActiveMode;
import t3.utils.swt.GridDataBuilder;

/**
 * Shared constants and helpers for the connection dialog.
 */
public class ConnectionDialogSupport {

    // 1 MiB
    public static final int BUFFER_SIZE = 1048576;

    public static final ActiveMode[] ACTIVE_MODES = new ActiveMode[] { ActiveMode.PRIMARY, ActiveMode.SECONDARY, ActiveMode.TERTIARY };

    /**
     * Creates a layout for the connectionManager dialog
     * 
     * @return A new instance of the GridDataBuilder class
     */
    protected static GridDataBuilder createDialogLayout() {
        return GridDataBuilder.create().grab(true, true).size(725, 350);
    }

    /**
     * Validates the auth mode of the given connection and returns an error message if the mode is not an allowed mode.
     * @param c The connection to be validated.
     * @return The error message if the auth mode is not allowed, an empty string otherwise.
     */
    static String validateAuthMode(ConnectionDescriptor c) {
        // Only ConnectionSettings are checked; any other descriptor, and null, yield the empty
        // string.
        if (c instanceof ConnectionSettings) {
            ConnectionSettings settings = (ConnectionSettings) c;
            AuthModeChecker checker = new AuthModeChecker();

            // The message names the rejected mode, e.g. "authentication mode X not allowed".
            if (checker.isForbidden(settings))
                return "authentication mode " + settings.getAuthMode() + " not allowed";
        }

        return "";
    }
}
