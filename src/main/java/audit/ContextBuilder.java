/*
 * Fills a Context through chained with-calls, each storing one id and returning the same builder;
 * any id left unset stays null.
 */
package audit;

public class ContextBuilder {

    String sessionId;
    String workspaceId;
    String clusterId;
    String serverId;
    String connectionId;
    String projectId;

    public ContextBuilder withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public ContextBuilder withWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
        return this;
    }

    public ContextBuilder withClusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public ContextBuilder withServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public ContextBuilder withConnectionId(String connectionId) {
        this.connectionId = connectionId;
        return this;
    }

    public ContextBuilder withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    /**
     * Copies the current values into a new Context, so the builder can be changed and reused
     * afterwards.
     */
    public Context build() {
        return new Context(this);
    }

}
