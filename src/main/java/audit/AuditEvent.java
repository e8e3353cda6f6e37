/*
 * Holds one audit record with no setters: who acted (account name and id, host address, region),
 * where (project, connection, server, cluster, workspace, session), plus an id, a millisecond
 * timestamp and a source tag. Instances are filled through AuditEventBuilder and turned into a
 * JSON body by toJson, whose property names come from the public getters.
 */
package audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AuditEvent {
    /**
     * One mapper serves every event; Jackson's ObjectMapper can be shared across threads once
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private String id;
    private long timestamp;
    private String accountName;
    private String accountId;
    private String projectId;
    private String connectionId;
    private String serverId;
    private String clusterId;
    private String source;
    private String hostAddress;
    private String workspaceId;
    private String region;
    private String sessionId;

    /**
     * Leaves every field null and the timestamp 0.
     */
    public AuditEvent() {
    }

    /**
     * Copies the builder's values as they are at build time, so later changes to the builder do
     * not reach this event.
     */
    AuditEvent(AuditEventBuilder builder) {
        this.id = builder.id;
        this.timestamp = builder.timestamp;
        this.accountName = builder.accountName;
        this.accountId = builder.accountId;
        this.projectId = builder.projectId;
        this.connectionId = builder.connectionId;
        this.serverId = builder.serverId;
        this.clusterId = builder.clusterId;
        this.source = builder.source;
        this.hostAddress = builder.hostAddress;
        this.workspaceId = builder.workspaceId;
        this.region = builder.region;
        this.sessionId = builder.sessionId;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getSource() {
        return source;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getRegion() {
        return region;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static AuditEventBuilder builder() {
        return new AuditEventBuilder();
    }

    /**
     * Serializes through the public getters, so each getter becomes a JSON property; a Jackson
     * failure is rethrown unchecked with the cause attached.
     */
    public String toJson() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to convert AuditEvent to JSON", e);
        }
    }
}
