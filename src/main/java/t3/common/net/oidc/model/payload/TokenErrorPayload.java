package t3.common.net.oidc.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON body of a token endpoint error answer (RFC 6749 section 5.2).
 */
public class TokenErrorPayload {

	/**
	 * Both are null when missing; error holds codes such as invalid_grant.
	 */
	@SerializedName("error")
	private String error;
	@SerializedName("error_description")
	private String errorDescription;

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
