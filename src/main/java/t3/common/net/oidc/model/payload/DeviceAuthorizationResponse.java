/*
 * Gson fills these fields from the snake_case JSON names. An int member missing from the JSON
 * stays 0, and a missing string stays null.
 */
package t3.common.net.oidc.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON answer of a device authorization endpoint (RFC 8628 section 3.2).
 */
public class DeviceAuthorizationResponse {

	@SerializedName("device_code")
	private String deviceCode;
	@SerializedName("user_code")
	private String userCode;
	@SerializedName("verification_uri")
	private String verificationUri;
	/**
	 * Both ints count seconds: how long the device code lives, and how long to wait between polls.
	 */
	@SerializedName("expires_in")
	private int expiresIn;
	@SerializedName("interval")
	private int interval;

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getVerificationUri() {
		return verificationUri;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public int getInterval() {
		return interval;
	}
}
