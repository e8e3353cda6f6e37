/*
 * Carries the six ids that locate an audited action (session, workspace, cluster, server,
 * connection, project); AuditSender copies each into the AuditEvent it builds. Values come from
 * ContextBuilder, and the class has no setters.
 */
package audit;

public class Context {
    private String sessionId;
    private String workspaceId;
    private String clusterId;
    private String serverId;
    private String connectionId;
    private String projectId;

    /**
     * Leaves all six ids null, so an event built from it carries them as null.
     */
    public Context() {
    }

    Context(ContextBuilder builder) {
        this.sessionId = builder.sessionId;
        this.workspaceId = builder.workspaceId;
        this.clusterId = builder.clusterId;
        this.serverId = builder.serverId;
        this.connectionId = builder.connectionId;
        this.projectId = builder.projectId;
    }

    public static ContextBuilder builder() {
        return new ContextBuilder();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getProjectId() {
        return projectId;
    }

}
