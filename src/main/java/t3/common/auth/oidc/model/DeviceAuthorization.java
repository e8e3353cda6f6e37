package t3.common.auth.oidc.model;

import java.time.Duration;

import t3.common.net.oidc.model.payload.DeviceAuthorizationResponse;

/**
 * A started device authorization: the code the user types at the verification address, and the
 * device code and interval for polling the token endpoint.
 */
public class DeviceAuthorization {

	/** RFC 8628: without an interval the client waits 5 seconds between polls. */
	private static final int DEFAULT_INTERVAL_SECONDS = 5;

	private final String deviceCode;
	private final String userCode;
	private final String verificationUri;
	private final Duration interval;

	/**
	 * Built only through fromResponse().
	 */
	private DeviceAuthorization(String deviceCode, String userCode, String verificationUri, Duration interval) {
		this.deviceCode = deviceCode;
		this.userCode = userCode;
		this.verificationUri = verificationUri;
		this.interval = interval;
	}

	/**
	 * The codes and the verification address are taken as they come and may be null.
	 */
	public static DeviceAuthorization fromResponse(DeviceAuthorizationResponse response) {
		// A missing, zero or negative interval gives 5 seconds; an interval of 3 gives 3 seconds.
		int seconds = response.getInterval() > 0 ? response.getInterval() : DEFAULT_INTERVAL_SECONDS;
		return new DeviceAuthorization(response.getDeviceCode(), response.getUserCode(), response.getVerificationUri(),
				Duration.ofSeconds(seconds));
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getVerificationUri() {
		return verificationUri;
	}

	public Duration getInterval() {
		return interval;
	}
}
