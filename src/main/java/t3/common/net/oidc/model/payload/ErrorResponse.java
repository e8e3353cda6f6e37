package t3.common.net.oidc.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON error body of a refused token refresh.
 */
public class ErrorResponse {

	/**
	 * Both fields are null when the body lacks them.
	 */
	@SerializedName("error")
	private String errorCode;
	@SerializedName("error_description")
	private String errorDescription;

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
