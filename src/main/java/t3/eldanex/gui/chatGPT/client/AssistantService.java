/*
 * Declares one chat call that returns a langchain4j Result.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.service.Result;

public interface AssistantService {
	Result chat(String message);
}
