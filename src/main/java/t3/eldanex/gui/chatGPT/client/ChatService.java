package t3.eldanex.gui.chatGPT.client;

import com.google.common.base.Strings;

import java.util.List;
import java.util.function.BiConsumer;

import t3.eldanex.gui.chatGPT.model.AiProviderConfig;
import t3.eldanex.gui.chatGPT.model.ChatConfigImpl;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import app.utils.connman.MongoServerConnection;

public interface ChatService {

    default void setStreamingEnabled(boolean enabled) {
    }

    /** Optional hook to be notified of tool calls requested by the model. Default: no-op. */
    default void setToolCallListener(BiConsumer<String, String> listener) {
    }

    /** Loads earlier conversation messages into the chat memory. Default: no-op. */
    default void loadHistory(List<ChatMessage> messages) {
    }

    boolean isConfigured();

    /**
     * Claude configs need a key and model name; others need a key, plus an endpoint and model name
     * only when an endpoint is required.
     */
    default boolean isProviderReady(AiProviderConfig config) {
        boolean hasKey  = config.getApiKey().isSet();
        boolean hasName = !Strings.isNullOrEmpty(config.getModelName());
        if (config instanceof ChatConfigImpl) return hasKey && hasName;
        return hasKey && (!config.requiresEndpoint() || (!Strings.isNullOrEmpty(config.getEndpoint()) && hasName));
    }

    default void setConnection(MongoServerConnection connection, String database) {
    }

    default void resetConnection() {
    }

    void initialize();

    default void clearHistory() {
    }

    String chat(ChatRequest chatRequest);

    /**
     * Streams the response incrementally. The default implementation falls back
     * to {@link #chat} and delivers the complete response in one shot.
     */
    default void chatStreaming(ChatRequest chatRequest, ChatCallback callback) {
        try {
            String response = chat(chatRequest);
            callback.onCompleteText(response);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    default void cancel() {
    }

    /** Sends the request and waits for the whole answer; the same as {@link #chat}. */
    default String send(ChatRequest chatRequest) {
        return chat(chatRequest);
    }

    /** Whether the service can answer now: by default, whether its provider is configured. */
    default boolean isReady() {
        return isConfigured();
    }

    /** Reports each tool step as name and arguments; the same as {@link #setToolCallListener}. */
    default void setStepListener(BiConsumer<String, String> listener) {
        setToolCallListener(listener);
    }

    /** When restricted, the service answers without using tools. Default: no tools anyway. */
    default void setRestricted(boolean restricted) {
    }

    /** Plain question and answer, without tools. Default: no tools anyway. */
    default void setSimpleMode(boolean simpleMode) {
        setRestricted(simpleMode);
    }
}
