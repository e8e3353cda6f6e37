package t3.common.auth.oidc.callback;

/**
 * Where and how the local callback server of a browser sign-in listens: its port (0: a free one,
 * told back through {@link #setPort(int)} once bound), the redirect path that the identity
 * provider sends the browser to, and the pages the browser is shown afterwards.
 */
public interface CallbackServerConfig {

	/**
	 * 0 lets the system choose a free port.
	 */
	int getPort();

	/** Told the port the server was bound to. */
	default void setPort(int port) {
	}

	String getRedirectPath();

	/** The redirect address to give the identity provider; valid once the port is known. */
	String getRedirectUrl();

	/**
	 * Its host is the address the server binds to; the success and failure paths are appended to
	 * it.
	 */
	String getBaseUrl();

	/**
	 * Whether the browser is sent on from the redirect to the success or failure page; otherwise
	 * it is shown that page at once.
	 */
	boolean isRedirectEnabled();

	void setRedirectEnabled(boolean value);

	/**
	 * Served by the callback server, and the target of the redirect when that is enabled.
	 */
	String getSuccessPath();

	String getFailurePath();

	String getThankYouUrl();

	/** The class-path resource shown after a sign-in. */
	String getSuccessPage();

	/** The class-path resource shown after a failed sign-in. */
	String getFailurePage();

	/** How often binding the port is tried (once a second) before the sign-in fails. */
	int getRetryCount();

	/**
	 * By default the value is dropped and getRetryCount() stays as it is.
	 */
	default void setRetryCount(int retryCount) {
	}

	default boolean isSilentMode() {
		return false;
	}

	/** How long the browser sign-in is waited for. */
	default int getTimeoutMinutes() {
		return 5;
	}
}
