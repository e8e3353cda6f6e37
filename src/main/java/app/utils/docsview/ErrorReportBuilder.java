/*
 * Builds an error report for a failed document update. The report holds a fixed note on what the
 * user was doing, the database, the collection, the document id, the attempted JSON cut to length,
 * whether the feature flag is on, and details of the error. Null fields become empty strings, so
 * every option gets a value.
 */
package app.utils.docsview;

import com.google.common.base.Strings;
import com.mongodb.MongoCommandException;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;

import app.utils.DocsOptions;
import app.utils.ThrowableUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.connection.ConnectionInfoBuilder;
import t3.utils.gui.connection.ErrorContext;

final class ErrorReportBuilder {
    /**
     * Fixed description of the user's action, placed as the query text of every report.
     */
    private static final String USER_ACTION_NOTE = "User works in the \u201cDocuments\u201d tab inside Quarry Desk\u2019s Collection Viewer and was updating a document via the Add/Update dialog.";
    private static final int MAX_JSON_LENGTH = 400;
    private final String database;
    private final String collection;
    private final DocsOptions resolver;
    private final boolean featureFlagEnabled;

    ErrorReportBuilder(String database, String collection, DocsOptions resolver, boolean featureFlagEnabled) {
        this.database = database;
        this.collection = collection;
        this.resolver = resolver;
        this.featureFlagEnabled = featureFlagEnabled;
    }

    ConnectionInfoBuilder buildReport(DocumentAttribute root, String sourceJson, Throwable error) {
        ConnectionInfoBuilder builder = ErrorContext.builder();
        builder.setQueryText(USER_ACTION_NOTE);
        builder.addOption("database", Strings.nullToEmpty(this.database));
        builder.addOption("collection", Strings.nullToEmpty(this.collection));
        builder.addOption("document_id", Strings.nullToEmpty(this.documentId(root)));
        String json = ErrorReportBuilder.truncateJson(sourceJson);
        // The json_attempted option is left out when the source JSON is null or empty.
        if (!json.isEmpty()) {
            builder.addOption("json_attempted", json);
        }
        builder.addOption("command", "update");
        builder.addOption("feature_flag_access_manager", this.featureFlagEnabled ? "enabled" : "disabled");
        ErrorReportBuilder.addErrorDetails(builder, error);
        return builder;
    }

    /**
     * A null root gives an empty id. Otherwise the root entry is shown through the resolver if
     * there is one, or else as its value's text. The root name is used when either way gives null
     * or empty.
     */
    private String documentId(DocumentAttribute root) {
        if (root == null) {
            return "";
        }
        DocumentNode idField = root.findRootEntry();
        String objectId = "";
        if (idField != null) {
            if (this.resolver != null) {
                objectId = this.resolver.toDisplayString(idField);
            } else if (idField.getValue() != null) {
                objectId = idField.getValue().toString();
            }
        }
        return Strings.isNullOrEmpty(objectId) ? root.getRootName() : objectId;
    }

    /**
     * Null becomes empty. A 1000-character string becomes its first 400 characters plus "...", 403
     * characters in all. Strings of 400 characters or fewer pass through unchanged.
     */
    private static String truncateJson(String raw) {
        String json = Strings.nullToEmpty(raw);
        if (json.length() <= 400) {
            return json;
        }
        return json.substring(0, 400) + "...";
    }

    /**
     * A MongoCommandException adds its code, code name, message and server response. The response
     * is its JSON when present, or else the exception message. Any other non-null error adds only
     * its detail text, and null adds nothing.
     */
    private static void addErrorDetails(ConnectionInfoBuilder builder, Throwable error) {
        if (error instanceof MongoCommandException) {
            MongoCommandException commandException = (MongoCommandException) error;
            builder.addOption("error_code", Integer.toString(commandException.getErrorCode()));
            builder.addOption("error_code_name", StringUtils.defaultString(commandException.getErrorCodeName()));
            builder.addOption("error_message", StringUtils.defaultString(commandException.getErrorMessage()));
            BsonDocument response = commandException.getResponse();
            if (response != null) {
                builder.addOption("server_response", Strings.nullToEmpty(response.toJson()));
            } else {
                builder.addOption("server_response", Strings.nullToEmpty(commandException.getMessage()));
            }
        } else if (error != null) {
            builder.addOption("server_response", Strings.nullToEmpty(ThrowableUtils.appendErrorDetail("", error)));
        }
    }
}
