/*
 * Turns an error description into a plain-text report that ends with a request to explain the
 * error and help find a solution. format calls one helper per part in a fixed order: title,
 * message, cause, details, context. Each helper appends a labelled section only when its part has
 * content, and the sections are joined with blank lines. A null input, or one with no content,
 * gives an empty string.
 */
package t3.utils.gui.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ErrorReportFormatter {
    private ErrorReportFormatter() {
    }

    public static String format(ErrorInfo errorInfo) {
        if (errorInfo == null) {
            return "";
        }

        List<String> sections = new ArrayList();
        addTitle(sections, errorInfo.title());
        addMessage(sections, errorInfo.message());
        addCause(sections, errorInfo.cause());
        addDetails(sections, errorInfo.details());
        addContext(sections, errorInfo.context());
        if (sections.isEmpty()) {
            return "";
        }

        // Example: title Timeout plus an IOException whose message is read timed out followed by a
        // stack line yields Error Title: Timeout, a blank line, Cause: IOException: read timed
        // out, a blank line, and the closing sentence, since only the first line of the cause
        // message is kept.
        return String.join("\n\n", sections)
                + "\n\nExplain and help to find solution.";
    }

    private static void addTitle(List<String> sections, String title) {
        if (StringUtils.isNotBlank(title)) {
            sections.add("Error Title: " + title);
        }
    }

    private static void addMessage(List<String> sections, String errorMessage) {
        if (StringUtils.isNotBlank(errorMessage)) {
            sections.add("Message: " + errorMessage);
        }
    }

    private static void addCause(List<String> sections, Throwable cause) {
        if (cause == null) {
            return;
        }

        String causeText = cause.getClass().getSimpleName();
        if (StringUtils.isNotBlank(cause.getMessage())) {
            causeText += ": " + StringUtils.substringBefore(cause.getMessage(), "\n");
        }
        sections.add("Cause: " + causeText);
    }

    private static void addDetails(List<String> sections, String details) {
        if (StringUtils.isNotBlank(details)) {
            sections.add("Details:\n" + details);
        }
    }

    private static void addContext(List<String> sections, ErrorContext context) {
        String contextText = formatContext(context);
        if (StringUtils.isNotBlank(contextText)) {
            sections.add("Context:\n" + contextText);
        }
    }

    private static String formatContext(ErrorContext context) {
        if (context == null) {
            return "";
        }

        StringBuilder contextText = new StringBuilder();
        // Tracks whether any pair or query was written, because a blank query adds nothing.
        boolean hasContext = false;
        if (context.operation().isPresent()) {
            appendPair(contextText, "operation", context.operation().get());
            hasContext = true;
        }

        for (Map.Entry<String, String> location : context.locations().entrySet()) {
            appendPair(contextText, location.getKey(), location.getValue());
            hasContext = true;
        }

        for (String query : context.queries()) {
            if (StringUtils.isNotBlank(query)) {
                contextText.append("  - ").append(escapeValue(query)).append("\n");
                hasContext = true;
            }
        }

        if (!hasContext) {
            return "";
        }

        // Trimming also removes the two-space indent of the first line and the newline after the
        // last.
        return contextText.toString().trim();
    }

    private static void appendPair(StringBuilder builder, String name, String value) {
        builder.append("  ")
                .append(name)
                .append(": '")
                .append(escapeValue(value))
                .append("'\n");
    }

    /**
     * Blank values become empty. Single quotes are backslash-escaped so they cannot end the quoted
     * value, and line breaks become spaces so each pair stays on one line.
     */
    private static String escapeValue(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        return value.replace("'", "\\'")
                .replace("\r", " ")
                .replace("\n", " ");
    }
}
