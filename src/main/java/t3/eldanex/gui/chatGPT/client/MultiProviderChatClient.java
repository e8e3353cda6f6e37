/*
 * Sends one chat request to an Anthropic or an OpenAI-style endpoint, chosen from the settings'
 * runtime type: a ChatConfigImpl means Anthropic, anything else OpenAI or Azure OpenAI.
 * initialize() must run before chat(), because it builds the single client that the streaming
 * methods use. It builds nothing while offline or when the stored API key is empty. Both paths
 * stream the reply and join it into one string, or return null when no text arrives.
 */
package t3.eldanex.gui.chatGPT.client;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.core.http.StreamResponse;
import com.anthropic.helpers.MessageAccumulator;
import com.anthropic.models.messages.ContentBlock;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.RawMessageStreamEvent;
import com.anthropic.models.messages.TextBlock;
import com.azure.ai.openai.OpenAIClient;
import com.azure.ai.openai.OpenAIClientBuilder;
import com.azure.ai.openai.models.ChatChoice;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatResponseMessage;
import com.azure.core.credential.AzureKeyCredential;
import com.azure.core.credential.KeyCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.util.Configuration;
import com.azure.core.util.IterableStream;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.io.ByteArrayInputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.pmw.tinylog.Logger;

import t3.common.net.proxy.ProxySettingsProvider;
import eldanex.gui.chatGPT.TlsSupport;
import t3.eldanex.gui.chatGPT.model.ChatConfigImpl;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.utils.network.ConnectionState;
import t3.utils.security.certs.CertificateStore;
import t3.utils.settings.ai.AiConfig;

public class MultiProviderChatClient implements ChatService {
	/**
	 * Chosen by ProviderSelector from the AiConfig; its class fixes the provider for every call on
	 * this instance.
	 */
	private final t3.eldanex.gui.chatGPT.model.AiProviderConfig settings;
	/**
	 * Only the client that matches the provider is set by initialize(); the other stays null.
	 */
	private OpenAIClient openAiClient;
	private AnthropicClient anthropicClient;

	public MultiProviderChatClient(AiConfig settingsL) {
		this.settings = ProviderSelector.forConnection(settingsL);
	}

	@Override
	public boolean isConfigured() {
		return isProviderReady(this.settings);
	}

	@Override
	public void initialize() {
		// Offline, no client is built, so both client fields stay null.
		if (ConnectionState.isOffline()) {
			return;
		}
		ProxyOptions proxyOptions = new ProxySettingsProvider().getProxyOptions();
		if (this.settings instanceof ChatConfigImpl) {
			configureAnthropic(proxyOptions);
		} else {
			configureOpenAi(proxyOptions);
		}
	}

	@Override
	public String chat(ChatRequest request) {
		if (this.settings instanceof ChatConfigImpl) {
			return completeAnthropic(request);
		}
		return completeOpenAi(request);
	}

	private void configureOpenAi(ProxyOptions proxyOptions) {
		this.settings.getApiKeyHolder().consumeKey((apiKey)->{
			if (apiKey == null || apiKey.length == 0) {
				return;
			}
			String key = new String(apiKey);
			if (key.isEmpty()) {
				return;
			}
			// Azure mode needs an AzureKeyCredential and the non-Azure mode a plain KeyCredential;
			// the same isAzure flag below decides between endpoint and base URL.
			OpenAIClientBuilder builder = new OpenAIClientBuilder().credential(this.settings.isAzure() ? new AzureKeyCredential(key) : new KeyCredential(key));
			applyProxy(builder, proxyOptions);
			if (this.settings.isAzure() && this.settings.getEndpoint() != null) {
				builder.endpoint(this.settings.getEndpoint());
			} else if (!this.settings.isAzure() && this.settings.getBaseUrl() != null) {
				// The OpenAI mode of this client has a fixed address; a configured base URL
				// replaces it on every request.
				builder.addPolicy(new BaseUrlPolicy(this.settings.getBaseUrl()));
			}
			this.openAiClient = builder.buildClient();
		});
	}

	private void applyProxy(OpenAIClientBuilder builder, ProxyOptions proxyOptions) {
		builder.httpClient(createHttpClient(proxyOptions));
	}

	public String completeOpenAi(ChatRequest request) {
		String[] keyRef = new String[1];
		this.settings.getApiKeyHolder().consumeKey(key->keyRef[0] = new String(key));
		// An empty key ends the call with null before any request is sent.
		if (keyRef[0].isEmpty()) {
			return null;
		}
		ChatCompletionsOptions options = new ChatCompletionsOptions(request.getOpenAiMessages());
		// Temperature is sent only when configured; otherwise the service's default applies.
		if (this.settings.getTemperature() != null) {
			options.setTemperature(this.settings.getTemperature());
		}
		return streamOpenAi(options);
	}

	private String streamOpenAi(ChatCompletionsOptions options) {
		StringBuilder content = new StringBuilder();
		// Iterating the stream blocks on each chunk; each chunk carries only a small delta of the
		// reply.
		IterableStream<ChatCompletions> stream = this.openAiClient.getChatCompletionsStream(this.settings.getModelName(), options);
		for (ChatCompletions chatCompletions : stream) {
			List<ChatChoice> choices = chatCompletions.getChoices();
			// Chunks without choices or text are skipped, and only the first choice is read;
			// deltas "Hel" and "lo" join into "Hello".
			if (choices == null || choices.isEmpty()) {
				continue;
			}
			ChatResponseMessage delta = choices.get(0).getDelta();
			if (delta == null || delta.getContent() == null) {
				continue;
			}
			content.append(delta.getContent());
		}
		// An empty reply becomes null rather than "".
		return content.isEmpty() ? null : content.toString();
	}

	private HttpClient createHttpClient(ProxyOptions proxyOptions) {
		try {
			// The TLS context trusts only the certificate store's certificates, passed as PEM, not
			// the JVM's default trust store.
			String trustedCertificates = TlsSupport.toPem(CertificateStore.INSTANCE.getCertificates());
			SslContext sslContext = SslContextBuilder.forClient().trustManager(new ByteArrayInputStream(trustedCertificates.getBytes(StandardCharsets.UTF_8))).build();
			// DefaultAddressResolverGroup resolves host names through the JDK resolver instead of
			// Netty's own DNS client.
			reactor.netty.http.client.HttpClient reactorClient = reactor.netty.http.client.HttpClient.create().resolver(DefaultAddressResolverGroup.INSTANCE).secure(spec -> spec.sslContext(sslContext));
			NettyAsyncHttpClientBuilder builder = new NettyAsyncHttpClientBuilder(reactorClient);
			if (null != proxyOptions) {
				builder.proxy(proxyOptions);
			} else {
				// With no proxy, Configuration.NONE keeps the builder from reading proxy settings
				// from the environment or system properties.
				builder.configuration(Configuration.NONE);
			}
			return builder.build();
		} catch (Exception exception) {
			Logger.error(exception, "Failed to build HttpClient for OpenAI with system certs");
			// Rethrown unchecked, so a TLS setup failure surfaces from initialize().
			throw new RuntimeException("SSL configuration failed", exception);
		}
	}

	private void configureAnthropic(ProxyOptions proxyOptions) {
		this.settings.getApiKeyHolder().consumeKey((apiKey)->{
			if (apiKey == null || apiKey.length == 0) {
				return;
			}
			String key = new String(apiKey);
			if (key.isEmpty()) {
				return;
			}
			TrustManagerFactory tmFactory = null;
			SSLContext sslContext = null;
			try {
				// Unlike the OpenAI path, trust comes from TlsSupport. The same factory feeds both
				// the socket factory and the trust manager, which OkHttp needs to match.
				tmFactory = TlsSupport.defaultTrustManagerFactory();
				sslContext = TlsSupport.createSslContext(tmFactory);
			} catch (Exception exception) {
				throw new RuntimeException(exception);
			}
			// The Azure ProxyOptions is turned into a java.net.Proxy, and a null base URL gives
			// Optional.empty so the SDK keeps its default address.
			this.anthropicClient = AnthropicOkHttpClient.builder().sslSocketFactory(sslContext.getSocketFactory()).proxy(null != proxyOptions ? Optional.of(new Proxy(proxyOptions.getType().toProxyType(), proxyOptions.getAddress())) : Optional.empty()).trustManager((X509TrustManager) tmFactory.getTrustManagers()[0]).baseUrl(Optional.ofNullable(this.settings.getBaseUrl())).apiKey(key).build();
		});
	}

	public String completeAnthropic(ChatRequest request) {
		String[] keyRef = new String[1];
		this.settings.getApiKeyHolder().consumeKey(key->keyRef[0] = new String(key));
		if (keyRef[0] == null || keyRef[0].isEmpty()) {
			return null;
		}
		// Every request is capped at 4000 output tokens.
		com.anthropic.models.messages.MessageCreateParams.Builder builder = MessageCreateParams.builder().model(this.settings.getModelName()).maxTokens(4000L).messages(request.getAnthropicMessages());
		if (this.settings.getTemperature() != null) {
			builder.temperature(this.settings.getTemperature());
		}
		return streamAnthropic(builder.build());
	}

	private String streamAnthropic(MessageCreateParams params) {
		MessageAccumulator accumulator = MessageAccumulator.create();
		// try-with-resources closes the stream even if accumulation fails; the accumulator merges
		// all events into one complete Message.
		try (StreamResponse<RawMessageStreamEvent> streamResponse = this.anthropicClient.messages().createStreaming(params)) {
			streamResponse.stream().forEach(accumulator::accumulate);
		}
		return extractText(accumulator.message());
	}

	/**
	 * Returns the text of the first content block only; later blocks are ignored, and null comes
	 * back when there is no first block.
	 */
	public static String extractText(Message message) {
		if (message == null || message.content().isEmpty()) {
			return null;
		}
		ContentBlock block = message.content().get(0);
		if (null == block) {
			return null;
		}
		TextBlock tb = block.asText();
		return tb.text();
	}

	/**
	 * Null until initialize() has built it for the OpenAI path.
	 */
	public OpenAIClient getOpenAiClient() {
		return this.openAiClient;
	}

	public AnthropicClient getAnthropicClient() {
		return this.anthropicClient;
	}
}
