/*
 * Collects the values of one AuditEvent through chained with-calls, each setting one field and
 * returning the same builder; build then hands the builder to the package-private AuditEvent
 * constructor.
 */
package audit;

public class AuditEventBuilder {
    /**
     * Fields are package-private so the AuditEvent constructor can read them directly; any field
     * never set stays null, and the timestamp stays 0.
     */
    String id;
    long timestamp;
    String accountName;
    String accountId;
    String projectId;
    String connectionId;
    String serverId;
    String clusterId;
    String source;
    String hostAddress;
    String workspaceId;
    String region;
    String sessionId;

    public AuditEventBuilder withId(String id) {
        this.id = id;
        return this;
    }

    /**
     * AuditSender passes epoch milliseconds here.
     */
    public AuditEventBuilder withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public AuditEventBuilder withAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public AuditEventBuilder withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public AuditEventBuilder withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public AuditEventBuilder withConnectionId(String connectionId) {
        this.connectionId = connectionId;
        return this;
    }

    public AuditEventBuilder withServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public AuditEventBuilder withClusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public AuditEventBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public AuditEventBuilder withHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
        return this;
    }

    public AuditEventBuilder withWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
        return this;
    }

    public AuditEventBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    public AuditEventBuilder withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Each call makes a new event from the current values, so one builder can produce several
     * events; a value set twice keeps the last one.
     */
    public AuditEvent build() {
        return new AuditEvent(this);
    }

}
