package t3.common.auth.oidc.model;

/**
 * What a device-code token poll that gave no tokens means: success when the poll may go on
 * (authorization pending, slow down), otherwise the error that ends the flow.
 */
public class DevicePollResult {

	private final DeviceFlowErrors errorCode;
	private final String error;

	public DevicePollResult(String error) {
		this.error = error;
		// A null error maps to OTHER, so isSuccess() is false.
		this.errorCode = DeviceFlowErrors.fromCode(error);
	}

	/**
	 * Success here means polling may go on, not that tokens came.
	 */
	public boolean isSuccess() {
		return errorCode.isContinuePolling();
	}

	public DeviceFlowErrors getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
