/*
 * Gives langchain4j an OkHttp-backed HTTP client. Each timeout set here goes both into a field and
 * into the wrapped OkHttp builder, and build() wraps that builder's client in a
 * CancellableHttpClient. The defaults are a 10 s connect timeout and a 60 s read timeout.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;

import java.time.Duration;

public class TimeoutHttpClientBuilder implements HttpClientBuilder {
	private Duration connectTimeout;
	private Duration readTimeout;
	private final okhttp3.OkHttpClient.Builder builder;
	/**
	 * Volatile, and written only inside the synchronized build().
	 */
	private volatile CancellableHttpClient client;

	public okhttp3.OkHttpClient.Builder getBuilder() {
		return this.builder;
	}

	public TimeoutHttpClientBuilder(okhttp3.OkHttpClient.Builder builder) {
		this.connectTimeout = Duration.ofSeconds(10L);
		this.readTimeout = Duration.ofSeconds(60L);
		this.builder = builder;
		this.builder.connectTimeout(this.connectTimeout);
		this.builder.readTimeout(this.readTimeout);
	}

	@Override
	public Duration connectTimeout() {
		return this.connectTimeout;
	}

	@Override
	public Duration readTimeout() {
		return this.readTimeout;
	}

	@Override
	public HttpClientBuilder connectTimeout(Duration timeout) {
		this.connectTimeout = timeout;
		this.builder.connectTimeout(timeout);
		return this;
	}

	@Override
	public HttpClientBuilder readTimeout(Duration timeout) {
		this.readTimeout = timeout;
		this.builder.readTimeout(timeout);
		return this;
	}

	// The client is created once and reused for later calls
	@Override
	public synchronized HttpClient build() {
		// Once built, the client is reused, so later timeout changes do not reach it.
		if (this.client == null) {
			this.client = new CancellableHttpClient(this.builder.build());
		}
		return this.client;
	}
}
