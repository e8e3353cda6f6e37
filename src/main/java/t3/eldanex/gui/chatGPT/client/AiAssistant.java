/*
 * Runs an AI chat assistant over one of three providers, OpenAI, Azure OpenAI or Anthropic Claude,
 * picked by the config type chosen in the constructor. initialize() must run first. It builds a
 * blocking model and, when it can, a streaming model, and it binds a conversation memory keyed by
 * the session id. Each chat or chatStreaming call rebuilds the system prompt from the request
 * preset plus the active connection and database. It then sends the user message through a lazily
 * built AiServices assistant, which carries the MongoDB tools unless restricted. cancel() aborts
 * HTTP calls on the held client and flags the tool service; the next streaming request clears both
 * flags, and a blocking one clears only the tool service's.
 */
package t3.eldanex.gui.chatGPT.client;

import com.azure.core.http.ProxyOptions;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.azure.AzureOpenAiChatModel;
import dev.langchain4j.model.azure.AzureOpenAiStreamingChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.tool.ToolErrorHandlerResult;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.net.proxy.ProxySettingsProvider;
import eldanex.gui.chatGPT.TlsSupport;
import t3.eldanex.gui.chatGPT.model.AiProviderConfig;
import t3.eldanex.gui.chatGPT.model.AzureConfig;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.eldanex.gui.chatGPT.model.OpenAiConfig;
import t3.mcp.connection.McpClientConfig;
import t3.mcp.connection.McpRegistry;
import t3.mcp.tools.Studio3TToolService;
import app.utils.connman.MongoServerConnection;
import t3.utils.settings.ai.AiConfig;

public class AiAssistant implements ChatService {

    /**
     * Window size for a newly created session memory: MessageWindowChatMemory drops the oldest
     * messages once more than this many are held.
     */
    private static final int MAX_MESSAGES = 10;

    /** Shown (italic) when the model produced no visible text before its budget ran out. */
    public static final String CUT_OFF_MESSAGE =
            "_The response was cut off before it produced any visible text — the model used its "
            + "entire output budget on internal reasoning. Please try again, or ask a shorter or "
            + "more focused question._";

    /**
     * Passed only to the blocking Anthropic model builder; no other model builder here sets a
     * timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(180);

    /** Maximum output tokens per Claude model, keyed by a model id that matches the bare id or
     *  any dated snapshot of it. */
    private static final List<Map.Entry<String, Integer>> CONTEXT_WINDOWS = List.of(
            Map.entry("claude-fable-5", 128_000),
            Map.entry("claude-opus-5", 128_000),
            Map.entry("claude-sonnet-5", 128_000),
            Map.entry("claude-opus-4-8", 128_000),
            Map.entry("claude-opus-4-7", 128_000),
            Map.entry("claude-opus-4-6", 128_000),
            Map.entry("claude-sonnet-4-6", 128_000),
            Map.entry("claude-opus-4-5", 64_000),
            Map.entry("claude-sonnet-4-5", 64_000),
            Map.entry("claude-haiku-4-5", 64_000));

    /** Fallback when a model isn't recognised. */
    private static final int DEFAULT_MAX_TOKENS = 128_000;

    /**
     * Matches the exact key, or the key followed by a dash, and the first match in list order
     * wins. For example, "claude-opus-4-5" and "claude-opus-4-5-x" both give 64_000.
     * "claude-opus-4-55" matches no key, because the character after the prefix isn't a dash, so
     * it falls back to 128_000, as null does.
     */
    private static int maxTokensFor(String modelName) {
        if (modelName == null) return DEFAULT_MAX_TOKENS;
        for (Map.Entry<String, Integer> e : CONTEXT_WINDOWS) {
            String prefix = e.getKey();
            if (modelName.equals(prefix) || modelName.startsWith(prefix + "-")) return e.getValue();
        }
        return DEFAULT_MAX_TOKENS;
    }

    /**
     * Provider-specific settings fixed at construction; their runtime type decides which branch
     * createChatModel and createStreamingModel take.
     */
    private final AiProviderConfig config;
    private final String sessionId;
    /**
     * Created lazily under the instance lock; volatile so chat, chatStreaming and cancel can read
     * it without locking, where null means nothing has needed it yet and there is nothing to reset
     * or cancel.
     */
    private volatile Studio3TToolService toolService;
    /**
     * Both models stay null until initialize succeeds, and chat and chatStreaming check for that
     * before any call.
     */
    private ChatModel chatModel;
    private StreamingChatModel streamingChatModel;
    /**
     * Set by createStreamingModel and read from other threads by cancel() and chatStreaming().
     */
    private volatile CancellableHttpClient httpClient;
    /**
     * Null until initialize succeeds, so clearHistory and loadHistory do nothing before then; it
     * is also the memory handed to both assistants.
     */
    private FilteredChatMemory chatHistory;
    private String database;
    private String connectionId;
    /**
     * Built on first use and dropped by setRestricted, because the tool set is fixed when an
     * assistant is built.
     */
    private AssistantService chatAssistant;
    private StreamingAgent streamingAssistant;
    /**
     * Rewritten per request by updateSystemPrompt and read by the systemMessageProvider lambda on
     * each model call, so the cached assistants pick up the current prompt without a rebuild.
     */
    private volatile String systemPrompt;
    /**
     * Receives the tool name and argument text of each requested tool call.
     */
    private volatile BiConsumer toolCallListener;
    /** Set when the licence or the caller allows no tools; the model is then offered none. */
    private volatile boolean restricted;

    /**
     * Creates an independent AI Helper instance for the given configuration with its own
     * conversation history.
     */
    public AiAssistant(AiConfig config) {
        this(config, null);
    }

    /**
     * Creates an AI Helper instance with an explicit conversation-memory key. The same key lets
     * a new instance reuse the memory of a previous one; when blank a fresh random key is generated.
     */
    public AiAssistant(AiConfig config, String sessionId) {
        // Only the provider is taken from the argument; ProviderSelector maps it to the config
        // subtype.
        this.config = ProviderSelector.forConnection(config);
        this.sessionId = StringUtils.isBlank(sessionId) ? UUID.randomUUID().toString() : sessionId;
    }

    /**
     * Returns the shared tool service, creating it lazily on first use.
     */
    private synchronized Studio3TToolService getToolService() {
        // Synchronized so two threads can't each create a service; the volatile write publishes it
        // to the unsynchronized readers.
        if (toolService == null) {
            McpClientConfig mcpConfig = new McpClientConfig(McpRegistry.getInstance());
            toolService = new Studio3TToolService(mcpConfig);
        }
        return toolService;
    }

    /**
     * Package-private accessor for the database last passed to setConnection.
     */
    String getDatabase() {
        return this.database;
    }

    @Override
    public void setToolCallListener(BiConsumer consumer) {
        this.toolCallListener = consumer;
    }

    @Override
    public synchronized void setRestricted(boolean restricted) {
        // Only a real change drops the cached assistants; setting the same value keeps them and
        // their tool set.
        if (this.restricted != restricted) {
            // Assistants are rebuilt on next use so the tool set matches the new setting.
            chatAssistant = null;
            streamingAssistant = null;
        }
        this.restricted = restricted;
    }

    @Override
    public boolean isConfigured() {
        return isProviderReady(config);
    }

    @Override
    public void clearHistory() {
        if (chatHistory != null) chatHistory.clear();
    }

    @Override
    public void setConnection(MongoServerConnection connection, String database) {
        this.database     = database;
        // A null connection or null id clears the id, which removes the connection block from the
        // next system prompt.
        this.connectionId = (connection != null && connection.getId() != null)
                ? connection.getId().toString() : null;
    }

    @Override
    public void initialize() {
        ChatModelListener listener;
        try {
            // One listener instance is shared by the blocking and streaming models.
            listener = createListener();
            chatModel = createChatModel(listener);
            // A streaming failure is only logged: the blocking model stays usable, and
            // chatStreaming later reports the missing model through its callback.
            try {
                streamingChatModel = createStreamingModel(listener);
            } catch (Exception se) {
                Logger.warn(se, "Streaming chat model unavailable; streaming responses will be disabled");
            }
        } catch (Exception e) {
            // When no chat model was built, returning here leaves chatHistory null, so the history
            // calls do nothing and chat() answers with its failure text.
            Logger.error(e, "Failed to build a chat model");
            return;
        }

        // Memory must exist before the first chat, because configureServices hands chatHistory to
        // each assistant when it is built.
        ChatMemory raw = ChatMemoryRegistry.getOrCreate(sessionId,
                () -> MessageWindowChatMemory.withMaxMessages(MAX_MESSAGES));
        chatHistory = new FilteredChatMemory(raw);
    }

    @Override
    public void loadHistory(List<ChatMessage> messages) {
        // A null list and a memory that initialize never created both make this a no-op.
        if (messages == null || chatHistory == null) return;
        // Keep an existing non-empty history; loading over it would duplicate its messages.
        if (!chatHistory.messages().isEmpty()) return;

        // Messages are replayed in list order; anything that isn't a user message is stored as an
        // AI reply.
        for (ChatMessage msg : messages) {
            if (msg.isUser()) {
                chatHistory.add(UserMessage.from(msg.getText()));
            } else {
                chatHistory.add(AiMessage.from(msg.getText()));
            }
        }
    }

    /**
     * Shared setup for both assistants. The tool map is read once at build time, so a restriction
     * change reaches the model only because setRestricted drops the cached assistants.
     */
    private AiServices configureServices(AiServices builder) {
        return builder
                .systemMessageProvider(memoryId -> systemPrompt)
                .tools(restricted ? Map.of() : getToolService().getAiServicesTools())
                .toolExecutionErrorHandler((e, req) -> {
                    // A failing tool's error becomes the tool result text; an exception without a
                    // message, such as a NullPointerException, yields "Tool failed:
                    // NullPointerException".
                    String msg = e.getMessage();
                    return ToolErrorHandlerResult.text("Tool failed: " + (msg != null ? msg : e.getClass().getSimpleName()));
                })
                .chatMemory(chatHistory);
    }

    /**
     * Synchronized with setRestricted so a build can't interleave with the reset; it needs
     * chatModel, which chat() checks first.
     */
    private synchronized AssistantService getChatAssistant() {
        if (chatAssistant == null) {
            chatAssistant = (AssistantService) configureServices(AiServices.builder(AssistantService.class)
                    .chatModel(chatModel))
                    .build();
        }
        return chatAssistant;
    }

    /**
     * Same locking as getChatAssistant; it needs streamingChatModel, which chatStreaming checks
     * first.
     */
    private synchronized StreamingAgent getStreamingAssistant() {
        if (streamingAssistant == null) {
            streamingAssistant = (StreamingAgent) configureServices(AiServices.builder(StreamingAgent.class)
                    .streamingChatModel(streamingChatModel))
                    .build();
        }
        return streamingAssistant;
    }

    /**
     * Starts over on every call from the preset text or the built-in agent prompt and then appends
     * the connection block, so blocks never pile up across requests.
     */
    private synchronized void updateSystemPrompt(ChatRequest chatRequest) {
        if (chatRequest.getPreset() != null) {
            systemPrompt = chatRequest.getPreset().getSystemMessage();
        } else {
            systemPrompt = "You are an expert-level MongoDB agent. Your purpose is to help users with MongoDB-related questions by using the tools to query databases and provide accurate information. " +
                    "***CRITICAL INSTRUCTION: You MUST review the entire conversation history to correctly interpret follow-up questions or ambiguous requests. " +
                    "Always leverage the context to maintain conversational coherence.***" +
                    "Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n\n\n" +
                    "**CHART VISUALIZATION:** " +
                    "When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, use the analyze_schema tool, then include chart visualizations using fenced code blocks with language \"chart\". " +
                    "Each chart block must contain a single-line JSON object: " +
                    "{\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\",\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} " +
                    "Choose the most appropriate chart type: " +
                    "pie for type distributions, bar for field presence/frequency, " +
                    "horizontalBar for top values or many categories, " +
                    "stackedBar for comparing proportions across groups. " +
                    "Include at most 4 charts per response. Always include a text explanation alongside charts.";
        }
        systemPrompt = systemPrompt + buildContextSuffix();
    }

    @Override
    public String chat(ChatRequest chatRequest) {
        // Returns an error string rather than throwing when initialize built no model.
        if (chatModel == null) {
            return "Failed to get the AI Bot instance.";
        }
        // Clears a cancellation left over from an earlier cancel() so this request's tools can
        // run; the HTTP client flag is left as it is.
        if (toolService != null) {
            toolService.resetCancellation();
        }
        updateSystemPrompt(chatRequest);
        // Waits for the whole turn, including any tool round trips that AiServices runs before the
        // final answer.
        Result<String> result = getChatAssistant().chat(chatRequest.getUserMessage());
        // A blank answer cut off by the length limit becomes CUT_OFF_MESSAGE.
        return fallbackText(result.content(), result.finishReason());
    }

    @Override
    public void chatStreaming(ChatRequest chatRequest, ChatCallback callback) {
        // Unlike chat(), a missing model is reported through the callback rather than returned as
        // text.
        if (streamingChatModel == null) {
            callback.onError(new IllegalStateException("Failed to get the AI Bot instance."));
            return;
        }
        // cancelAll() leaves the client refusing requests, so it must be resumed here or this turn
        // would fail at once.
        if (httpClient != null) {
            httpClient.resume();
        }
        if (toolService != null) {
            toolService.resetCancellation();
        }
        try {
            // Prompt update and assistant building run on the caller's thread; any exception
            // before start() goes to onError instead of propagating.
            updateSystemPrompt(chatRequest);
            TokenStream tokenStream = getStreamingAssistant().streamChat(chatRequest.getUserMessage());
            // Partial text passes straight through; the final text goes through extractText, so a
            // blank reply cut off by length still shows a notice.
            tokenStream
                    .onPartialResponse(callback::onPartialText)
                    .onCompleteResponse(response -> callback.onCompleteText(extractText(response)))
                    .onError(callback::onError)
                    .start();
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Resolves the final text of a completed response. A blank reply that ran out of output
     * budget is replaced by the cut-off notice.
     */
    private String extractText(ChatResponse response) {
        String text = response.aiMessage().text();
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        // Example: text "" with finish reason LENGTH yields CUT_OFF_MESSAGE, while "" with STOP
        // comes back as "".
        return fallbackText(text, response.metadata().finishReason());
    }

    /** Substitutes the cut-off notice for a blank reply that ran out of budget; passes a real reply through. */
    private String fallbackText(String text, FinishReason finishReason) {
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        // Also used by chat() with the Result's finish reason; a blank or null text with any other
        // reason, or with a null reason, is returned unchanged.
        if (finishReason == FinishReason.LENGTH) {
            return CUT_OFF_MESSAGE;
        }
        return text;
    }

    @Override
    public void cancel() {
        // Each volatile field is read once into a local so a concurrent change can't null it
        // between the check and the call.
        CancellableHttpClient cc = this.httpClient;
        if (cc != null) {
            // Sets the client's refusal flag and aborts its calls; only chatStreaming's resume()
            // clears the flag again.
            cc.cancelAll();
        }
        Studio3TToolService ts = this.toolService;
        if (ts != null) {
            // The tool service keeps its own cancellation flag, which resetCancellation clears at
            // the next chat or chatStreaming.
            ts.requestCancellation();
        }
    }

    /** Builds per-request context hints appended to the system prompt so the AI knows the active connection. */
    private String buildContextSuffix() {
        StringBuilder sb = new StringBuilder();
        // Example: connection id "abc" and database "sales" append the connection block naming
        // 'abc', then " Database name:'sales'". With both null the suffix is empty and the prompt
        // is unchanged.
        if (connectionId != null) {
            sb.append("\n**ACTIVE CONNECTION CONTEXT:** You are already connected. ")
              .append("Use connectionId '").append(connectionId).append("' directly for all tool calls. ")
              .append("Do NOT call list_connections or connect — the connection is already active.\n");
        }
        if (database != null) {
            sb.append(" Database name:'").append(database).append("'\n");
        }
        return sb.toString();
    }

    /**
     * Overridable so a subclass can supply other proxy settings; a new provider is created on
     * every HTTP client build.
     */
    protected ProxySettingsProvider getProxyProvider() {
        return new ProxySettingsProvider();
    }

    /**
     * Produces the builder the model builders use, with custom TLS trust plus any configured proxy
     * and its optional authentication.
     */
    protected TimeoutHttpClientBuilder buildHttpClient() {
        TrustManagerFactory trustManagerFactory;
        SSLContext sslContext = null;
        try {
            trustManagerFactory = TlsSupport.createTrustManagerFactory();
            sslContext = TlsSupport.createSslContext(trustManagerFactory);
        } catch (Exception e) {
            // A TLS setup failure is rethrown unchecked, and initialize catches it as a failed
            // model build.
            throw new RuntimeException("Failed to initialize SSL", e);
        }

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // OkHttp takes the trust manager together with the socket factory; the first manager from
        // the factory is cast to X509TrustManager.
        X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        okHttpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);

        // Route through the configured proxy, if one with an address is set.
        ProxyOptions proxyOptions = getProxyProvider().getProxyOptions();
        if (proxyOptions != null && proxyOptions.getAddress() != null) {
            InetSocketAddress address = proxyOptions.getAddress();
            Proxy.Type proxyType = proxyOptions.getType().toProxyType();
            okHttpClientBuilder.proxy(new Proxy(proxyType, new InetSocketAddress(address.getHostName(), address.getPort())));
            // Proxy authentication is added only when TlsSupport returns an authenticator for
            // these options.
            TlsSupport.createProxyAuthenticator(proxyOptions).ifPresent(okHttpClientBuilder::proxyAuthenticator);
        }

        return new TimeoutHttpClientBuilder(okHttpClientBuilder);
    }

    /** Reads the API key from the provider configuration, failing fast with a clear message if it's unset. */
    private String readApiKey() {
        // The one-element array lets the lambda store the key, since a lambda can't assign a local
        // variable.
        final String[] apiKey = {null};
        config.getApiKey().readChars((Consumer<char[]>) chars -> apiKey[0] = new String(chars));
        // A missing or empty key throws, and initialize logs that as a failed model build.
        if (apiKey[0] == null || apiKey[0].isEmpty()) {
            throw new IllegalStateException("API key is not set. OpenAI model is unavailable.");
        }
        return apiKey[0];
    }

    private ChatModel createChatModel(final ChatModelListener listener) {
        // Each model gets its own builder from buildHttpClient, so the blocking and streaming
        // models never share one.
        final String apiKey = readApiKey();
        final String modelName = config.getModelName();
        // Temperature is applied only when configured; otherwise the builder keeps its own
        // default.
        final Optional<Double> temperature = Optional.ofNullable(config.getTemperature());
        final List<ChatModelListener> listeners = List.of(listener);
        final TimeoutHttpClientBuilder httpClientBuilder = buildHttpClient();

        if (config instanceof OpenAiConfig) {
            OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
                    .baseUrl(config.getBaseUrl())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .listeners(listeners)
                    .httpClientBuilder(httpClientBuilder);
            temperature.ifPresent(builder::temperature);
            return builder.build();

        } else if (config instanceof AzureConfig) {
            // Azure takes a ready client through OkHttpClientProvider, so the builder is built
            // here. This client is separate from the httpClient field that cancel() uses.
            CancellableHttpClient okHttpClient = (CancellableHttpClient) httpClientBuilder.build();
            AzureOpenAiChatModel.Builder builder = AzureOpenAiChatModel.builder()
                    .endpoint(config.getEndpoint())
                    .apiKey(apiKey)
                    .deploymentName(modelName)
                    .listeners(listeners)
                    .httpClientProvider(new OkHttpClientProvider(okHttpClient));
            temperature.ifPresent(builder::temperature);
            return builder.build();

        } else {
            // Any other config, which ProviderSelector creates for the Claude provider, goes to
            // Anthropic with an output cap from maxTokensFor and caching of tool definitions and
            // the system message.
            AnthropicChatModel.AnthropicChatModelBuilder builder = AnthropicChatModel.builder()
                    .baseUrl(config.getBaseUrl())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .httpClientBuilder(httpClientBuilder)
                    .maxTokens(maxTokensFor(modelName))
                    .timeout(TIMEOUT)
                    .cacheTools(true)
                    .cacheSystemMessages(true)
                    .listeners(listeners);
            temperature.ifPresent(builder::temperature);
            return builder.build();
        }
    }

    private StreamingChatModel createStreamingModel(final ChatModelListener listener) {
        final String apiKey = readApiKey();
        final String modelName = config.getModelName();
        final Optional<Double> temperature = Optional.ofNullable(config.getTemperature());
        final List<ChatModelListener> listeners = List.of(listener);
        final TimeoutHttpClientBuilder httpClientBuilder = buildHttpClient();

        // Kept so that cancel() can abort in-flight requests.
        this.httpClient = (CancellableHttpClient) httpClientBuilder.build();

        // For Azure the streaming model uses exactly this instance; the OpenAI and Anthropic
        // branches receive the builder instead.
        if (config instanceof OpenAiConfig) {
            OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = OpenAiStreamingChatModel.builder()
                    .baseUrl(config.getBaseUrl())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .listeners(listeners)
                    .httpClientBuilder(httpClientBuilder);
            temperature.ifPresent(builder::temperature);
            return builder.build();

        } else if (config instanceof AzureConfig) {
            // Reuses the cancellable client built above.
            AzureOpenAiStreamingChatModel.Builder builder = AzureOpenAiStreamingChatModel.builder()
                    .endpoint(config.getEndpoint())
                    .apiKey(apiKey)
                    .deploymentName(modelName)
                    .listeners(listeners)
                    .httpClientProvider(new OkHttpClientProvider(httpClient));
            temperature.ifPresent(builder::temperature);
            return builder.build();

        } else {
            // Same settings as the blocking Anthropic model except the timeout.
            AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder()
                    .baseUrl(config.getBaseUrl())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .httpClientBuilder(httpClientBuilder)
                    .maxTokens(maxTokensFor(modelName))
                    .cacheTools(true)
                    .cacheSystemMessages(true)
                    .listeners(listeners);
            temperature.ifPresent(builder::temperature);
            return builder.build();
        }
    }

    private ChatModelListener createListener() {
        // The listener is given this instance; notifyToolCalls takes the kind of response context
        // a ChatModelListener receives.
        return new ChatModelEventListener(this);
    }

    /** Tags and multi-line-indents a traffic capture line (see {@link AiTrafficFormat}). */
    static void logTraffic(String text) {
        Logger.info(AiTrafficFormat.formatTraffic(text));
    }

    /**
     * Passes each tool request in a model response to the listener as name and argument text, in
     * the order the model listed them. It does nothing when there is no listener or no tool
     * request.
     */
    void notifyToolCalls(ChatModelResponseContext responseContext) {
        // Read once, so a concurrent setToolCallListener can't swap it mid-loop.
        BiConsumer listener = this.toolCallListener;
        if (null == listener) {
            return;
        }
        AiMessage aiMessage = responseContext.chatResponse().aiMessage();
        if (aiMessage.hasToolExecutionRequests()) {
            for (ToolExecutionRequest toolCall : aiMessage.toolExecutionRequests()) {
                listener.accept(toolCall.name(), toolCall.arguments());
            }
        }
    }
}
