/*
 * Holds the prefix, banners and labels that tag captured AI request and response traffic in the
 * log. formatTraffic adds the prefix and tab-indents every line after the first, so "a\nb" becomes
 * the prefix, "a", a newline and "\tb". Null yields the prefix alone.
 */
package t3.eldanex.gui.chatGPT.client;

import java.util.List;

public final class AiTrafficFormat {

    public static final String TRAFFIC_PREFIX = "[AI Helper traffic] ";
    public static final String REQUEST_BANNER = "--- ChatModelListener intercepts the Request ---";
    public static final String RESPONSE_BANNER = "--- ChatModelListener intercepts the Response ---";

    public static final String MESSAGES_LABEL = "request.messages: ";
    public static final String PARAMETERS_LABEL = "request.parameters: ";
    public static final String AI_MESSAGE_LABEL = "Response.aiMessage: ";
    public static final String METADATA_LABEL = "Response.metadata: ";

    /** Every banner and label the traffic capture uses. */
    public static final List<String> ALL_LABELS = List.of(
            REQUEST_BANNER, RESPONSE_BANNER,
            MESSAGES_LABEL, PARAMETERS_LABEL, AI_MESSAGE_LABEL, METADATA_LABEL);

    /** Tags a captured block with {@link #TRAFFIC_PREFIX} and indents its continuation lines. */
    public static String formatTraffic(String text) {
        if (text == null) return TRAFFIC_PREFIX;
        return TRAFFIC_PREFIX + text.replace("\n", "\n\t");
    }

    private AiTrafficFormat() {
    }
}
