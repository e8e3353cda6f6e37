/*
 * One server connection entry, filled either by Jackson or by fromJson from a JSON node. The
 * restriction level arrives as text and is mapped to RestrictionLevel, with NONE as the fallback.
 * isReadOnly covers RESTRICTED and LOCKED, while isLocked covers only LOCKED.
 */
package t3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInfo {
    private String id;
    private String name;
    private String server;
    private String status;
    /**
     * Stays null until setRestrictionLevel runs; both isReadOnly and isLocked then return false.
     */
    private RestrictionLevel restrictionLevel;
    private long createdAt;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getStatus() {
        return status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RestrictionLevel getRestrictionLevel() {
        return restrictionLevel;
    }

    /**
     * Matching is exact and case-sensitive. For example, LOCKED maps to LOCKED, but locked or an
     * empty string falls back to NONE. A null argument makes valueOf throw NullPointerException,
     * which this catch does not handle.
     */
    public void setRestrictionLevel(String restrictionLevel) {
        try {
            this.restrictionLevel = RestrictionLevel.valueOf(restrictionLevel);
        } catch (IllegalArgumentException e) {
            this.restrictionLevel =  RestrictionLevel.NONE;
        }
    }

    public boolean isReadOnly() {
        return this.restrictionLevel == RestrictionLevel.RESTRICTED
                || this.restrictionLevel == RestrictionLevel.LOCKED;
    }

    public boolean isLocked() {
        return this.restrictionLevel == RestrictionLevel.LOCKED;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Every field is read with path, so missing fields do not throw.
     */
    public static ServerInfo fromJson(final JsonNode jsonNode) {
        final ServerInfo serverInfo = new ServerInfo();
        serverInfo.setId(jsonNode.path("id").asText());
        serverInfo.setName(jsonNode.path("name").asText());
        serverInfo.setServer(jsonNode.path("server").asText());
        serverInfo.setStatus(jsonNode.path("status").asText());
        // asLong gives 0 when createdAt is missing or not numeric.
        serverInfo.setCreatedAt(jsonNode.path("createdAt").asLong());
        // asText never yields null here, so an unknown or missing level ends as NONE through the
        // setter's fallback.
        serverInfo.setRestrictionLevel(jsonNode.path("restrictionLevel").asText());
        return serverInfo;
    }
}
