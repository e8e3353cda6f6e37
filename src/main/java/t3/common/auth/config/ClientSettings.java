package t3.common.auth.config;

import java.time.Duration;

/**
 * How the REST calls of a signed-in service are made: how long to wait for the connection and
 * for the answer.
 */
public final class ClientSettings {

	private final Duration connectTimeout;
	private final Duration readTimeout;

	/**
	 * Both durations go to java.net.http, which rejects zero or negative values with
	 * IllegalArgumentException.
	 */
	public ClientSettings(Duration connectTimeout, Duration readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/** 10 seconds to connect, 30 for the answer. */
	public static ClientSettings defaults() {
		return new ClientSettings(Duration.ofSeconds(10), Duration.ofSeconds(30));
	}

	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	public Duration getReadTimeout() {
		return readTimeout;
	}
}
