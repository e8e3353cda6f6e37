/*
 * Asks a chat model for a short title for a prompt, using a fixed system instruction and a fresh
 * random conversation id on each call. Known failure replies that arrive as ordinary text are
 * turned into exceptions. The chat memory stored for that id is removed afterwards, whether the
 * call succeeded or threw.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.UUID;

import eldanex.gui.chatGPT.AiHelperUtils;
import t3.eldanex.gui.chatGPT.client.AiAssistant;
import t3.eldanex.gui.chatGPT.client.ChatMemoryRegistry;
import t3.eldanex.gui.chatGPT.client.ChatService;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.utils.settings.ai.AiConfig;

final class TitleGenerator implements TextTransformer {

    /**
     * Both messages are compared to the reply with equals, so only an exact match counts as a
     * failure.
     */
    private static final String NO_BOT_MESSAGE = "Failed to get the AI Bot instance.";
    private static final String EMPTY_RESPONSE_MESSAGE =
            "_The response was cut off before it produced any visible text — the model used its "
                    + "entire output budget on internal reasoning. Please try again, or ask a shorter "
                    + "or more focused question._";

    private static final String SYSTEM_TOKEN =
            """
            You generate concise conversation titles for chat history.
            Return ONLY the title text, no quotes, no markdown, no explanation.
            Create a short, human-readable title that captures intent, not a verbatim copy of user input.
            Keep it under 60 characters.
            """;

    private final ConversationFactory botFactory;

    TitleGenerator() {
        // The default factory builds and initializes a new assistant for each conversation id, in
        // simple mode unless AI Helper Plus is enabled.
        this(sessionId -> {
            AiAssistant bot = new AiAssistant(AiConfig.current(), sessionId);
            bot.setSimpleMode(!AiHelperUtils.isAiHelperPlusEnabled());
            bot.initialize();
            return bot;
        });
    }

    TitleGenerator(ConversationFactory botFactory) {
        this.botFactory = botFactory;
    }

    @Override
    public String transform(String prompt, String aiPersona, int maxOutputTokens) {
        String conversationId = UUID.randomUUID().toString();
        ChatService bot = botFactory.create(conversationId);

        ChatRequest request = new ChatRequest()
                .systemPrompt(SYSTEM_TOKEN)
                .userPrompt(prompt);

        try {
            String response = bot.send(request);
            if (NO_BOT_MESSAGE.equals(response)) {
                throw new IllegalStateException(response);
            }
            if (EMPTY_RESPONSE_MESSAGE.equals(response)) {
                throw new IllegalStateException("Title generation produced no visible text");
            }
            return response;
        } finally {
            // Runs on every path, including when send throws, so the temporary conversation does
            // not stay in the memory registry.
            ChatMemoryRegistry.remove(conversationId);
        }
    }
}
