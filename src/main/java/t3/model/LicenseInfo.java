/*
 * A license record bound from JSON by Jackson, with unknown fields ignored. The expiry is kept as
 * epoch milliseconds and exposed as an Instant.
 */
package t3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseInfo {

    @JsonProperty("organizationName")
    private String organizationName;

    @JsonProperty("licenseId")
    private String licenseId;

    @JsonProperty("licenseExpiryTime")
    private Long licenseExpiryTime;

    public String getOrganizationName() {
        return organizationName;
    }

    public String getLicenseId() {
        return licenseId;
    }

    /**
     * If the JSON has no expiry field the value stays null, and unboxing it here throws
     * NullPointerException.
     */
    public Instant getLicenseExpiryTime() {
        return Instant.ofEpochMilli(licenseExpiryTime);
    }
}
