/*
 * Turns a token endpoint error payload into a DevicePollResult and the error description.
 */
package t3.common.auth.oidc.model;

import t3.common.net.oidc.model.payload.TokenErrorPayload;

/**
 * A token endpoint answer without tokens, read from its error body.
 */
public class TokenResponse {

	private final DevicePollResult pollResult;
	private final String errorDescription;

	private TokenResponse(DevicePollResult pollResult, String errorDescription) {
		this.pollResult = pollResult;
		this.errorDescription = errorDescription;
	}

	public static TokenResponse fromPayload(TokenErrorPayload payload) {
		// A null payload gives a null error, which DeviceFlowErrors maps to OTHER, so isSuccess()
		// is false and the poll ends.
		return payload == null ? new TokenResponse(new DevicePollResult(null), null)
				: new TokenResponse(new DevicePollResult(payload.getError()), payload.getErrorDescription());
	}

	public DevicePollResult getPollResult() {
		return pollResult;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
