package t3.eldanex.gui.chatGPT.client;

import com.azure.core.http.HttpPipelineCallContext;
import com.azure.core.http.HttpPipelineNextPolicy;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.HttpPipelinePolicy;

import reactor.core.publisher.Mono;

/**
 * Sends the requests of the OpenAI client, whose service address is fixed, to a configured base
 * URL instead: the public address at the start of each request URL is replaced by it.
 */
final class BaseUrlPolicy implements HttpPipelinePolicy {

	static final String OPENAI_ADDRESS = "https://api.openai.com/v1";

	private final String baseUrl;

	BaseUrlPolicy(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	@Override
	public Mono<HttpResponse> process(HttpPipelineCallContext context, HttpPipelineNextPolicy next) {
		String url = context.getHttpRequest().getUrl().toString();
		// Any other URL passes through unchanged.
		if (url.startsWith(OPENAI_ADDRESS)) {
			context.getHttpRequest().setUrl(baseUrl + url.substring(OPENAI_ADDRESS.length()));
		}
		return next.process();
	}
}
