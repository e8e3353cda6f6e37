package t3.eldanex.gui.chatGPT.context;

import t3.eldanex.gui.chatGPT.client.ChatService;

/**
 * Builds the conversation service for one provider.
 */
interface ConversationFactory {

	/**
	 * Build a conversation for a provider.
	 *
	 * @param providerId The provider or registry identifier.
	 * @return the chat service for that identifier
	 */
	ChatService create(String providerId);
}
