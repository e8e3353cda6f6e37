package t3.mcp.server;

/**
 * Where the local MCP server listens: always the loopback address, on a port taken from the
 * settings, with the Streamable HTTP endpoint at {@link #MCP_ENDPOINT}.
 */
public final class McpServerConfig {

    /**
     * forPort always uses this host, so every config, including DEFAULT, points at the loopback
     * address.
     */
    public static final String LOOPBACK_HOST = "127.0.0.1";
    public static final String MCP_ENDPOINT = "/mcp";
    public static final int DEFAULT_PORT = 3737;

    /** Used when no port was ever stored in the settings. */
    public static final McpServerConfig DEFAULT = forPort(DEFAULT_PORT);

    private final String host;
    private final int port;
    private final String mcpEndpoint;

    /**
     * Private so that every instance comes from forPort and carries the loopback host and the
     * fixed endpoint.
     */
    private McpServerConfig(String host, int port, String mcpEndpoint) {
        this.host = host;
        this.port = port;
        this.mcpEndpoint = mcpEndpoint;
    }

    /**
     * The port is taken as given; no range check is made here.
     */
    public static McpServerConfig forPort(int port) {
        return new McpServerConfig(LOOPBACK_HOST, port, MCP_ENDPOINT);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMcpEndpoint() {
        return mcpEndpoint;
    }

    /** The address an MCP client is given, for example http://127.0.0.1:3737/mcp. */
    public String getUrl() {
        return "http://" + host + ":" + port + mcpEndpoint;
    }
}
