/*
 * Models a named group of server connections. parseGroups walks the JSON tree by hand and builds
 * each ServerInfo through ServerInfo.fromJson instead of binding whole objects. Each parsed group
 * gets a non-null connection list.
 */
package t3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerGroup {
    private String id;
    private String name;
    private List<ServerInfo> connections;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ServerInfo> getConnections() {
        return connections;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnections(List<ServerInfo> connections) {
        this.connections = connections;
    }

    /**
     * readTree throws JsonProcessingException on malformed text. A top-level array yields one
     * group per element. A scalar yields no elements, so the result is an empty list.
     */
    public static List<ServerGroup> parseGroups(String groupJson) throws JsonProcessingException {
        final List<ServerGroup> serverGroups = new ArrayList<>();
        final ObjectMapper parser = new ObjectMapper();
        final JsonNode groupTree = parser.readTree(groupJson);
        for (JsonNode groupNode : groupTree) {
            final ServerGroup serverGroup = new ServerGroup();
            // path never returns null, so a missing id or name does not throw here.
            serverGroup.setId(groupNode.path("id").asText());
            serverGroup.setName(groupNode.path("name").asText());
            final List<ServerInfo> serverInfoList = new ArrayList<>();
            // A missing connections field gives a node with no elements, so the group gets an
            // empty list rather than null.
            final JsonNode connections = groupNode.path("connections");
            for (JsonNode connection : connections) {
                final ServerInfo serverInfo = ServerInfo.fromJson(connection);
                serverInfoList.add(serverInfo);
            }
            serverGroup.setConnections(serverInfoList);
            serverGroups.add(serverGroup);
        }
        return serverGroups;
    }

}
