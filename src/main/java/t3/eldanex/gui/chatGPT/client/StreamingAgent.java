/*
 * The interface AiServices implements to stream the reply to one user message.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.service.TokenStream;

public interface StreamingAgent {

    TokenStream streamChat(String userMessage);
}
