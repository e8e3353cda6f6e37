/*
 * Lets Azure core run its HTTP pipeline on the OkHttpClient held by a CancellableHttpClient; each
 * createInstance call wraps that same OkHttpClient in a new Azure HttpClient.
 */
package t3.eldanex.gui.chatGPT.client;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpClientProvider;
import com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider implements HttpClientProvider {
	private final OkHttpClient okHttpClient;

	public OkHttpClientProvider(CancellableHttpClient client) {
		this.okHttpClient = client.getOkHttpClient();
	}

	@Override
	public HttpClient createInstance() {
		return new OkHttpAsyncHttpClientBuilder(this.okHttpClient).build();
	}
}
