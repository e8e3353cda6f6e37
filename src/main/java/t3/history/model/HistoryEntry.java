/*
 * A mutable holder for where and when a write was made: its time, its target, and the connection's
 * name, type and details. The fields are filled through setters, and describe joins them into one
 * line, which the recorder stores as a new history entry's description.
 */
package t3.history.model;

import java.time.LocalDateTime;

/**
 * Where and when a write was made, as shown with its collection history entry.
 */
public class HistoryEntry {

    private LocalDateTime time;
    private String target;
    private String connectionName;
    private String connectionType;
    private String connectionDetails;

    public LocalDateTime getTime() {
        return time;
    }

    public void setTime(LocalDateTime time) {
        this.time = time;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionDetails() {
        return connectionDetails;
    }

    public void setConnectionDetails(String connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    /** One line for the history list, e.g. "Local (standalone) > shop.orders". */
    public String describe() {
        // Connection parts are written only when a name is set; a type without a name is dropped.
        // A name with no type and no target gives just the name followed by " > ", and nothing set
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (connectionName != null) {
            sb.append(connectionName);
            if (connectionType != null) {
                sb.append(" (").append(connectionType).append(")");
            }
            sb.append(" > ");
        }
        if (target != null) {
            sb.append(target);
        }
        return sb.toString();
    }
}
