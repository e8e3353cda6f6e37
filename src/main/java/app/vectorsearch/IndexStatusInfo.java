package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import t3.searchindex.IndexStatus;

/**
 * The status the server reports for a Vector Search index, read from its <code>status</code>
 * and <code>queryable</code> fields.
 *
 * <p>The fields are bound by their JSON names directly. The raw status string is kept as it came
 * off the wire; {@link #getStatusEnum()} resolves it to an {@link IndexStatus}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class IndexStatusInfo {

    @JsonProperty("status")
    private String status;

    /**
     * Boxed so that a missing field stays null instead of defaulting to false.
     */
    @JsonProperty("queryable")
    private Boolean queryable;

    @JsonProperty("message")
    private String message;

    /**
     * The raw status string as reported by the server.
     *
     * @return the raw status
     */
    public String getStatus() {
        return status;
    }

    /**
     * The reported status resolved to an {@link IndexStatus}.
     *
     * @return the status
     */
    public IndexStatus getStatusEnum() {
        // Resolved from the raw string on every call and never cached, so this always agrees with
        // getStatus.
        return IndexStatus.fromServerValue(status);
    }

    /**
     * Whether the index is queryable, or null when the server did not report it.
     *
     * @return the queryable flag, possibly null
     */
    public Boolean getQueryable() {
        return queryable;
    }

    /**
     * The server's human-readable status message, or null when it reported none.
     *
     * @return the status message, possibly null
     */
    public String getMessage() {
        return message;
    }
}
