/*
 * Maps the configured provider to a config subtype: OPENAI to OpenAiConfig, CLAUDEAI to
 * ChatConfigImpl, and any other value to AzureConfig. Only the provider is read from the argument;
 * each config wraps AiConfig.getInstance().
 */
package t3.eldanex.gui.chatGPT.client;

import t3.eldanex.gui.chatGPT.model.AiProviderConfig;
import t3.eldanex.gui.chatGPT.model.AzureConfig;
import t3.eldanex.gui.chatGPT.model.ChatConfigImpl;
import t3.eldanex.gui.chatGPT.model.OpenAiConfig;
import t3.utils.connman.ai.AiProvider;
import t3.utils.settings.ai.AiConfig;

public class ProviderSelector {

    public static AiProviderConfig forConnection(AiConfig aiConfig) {
        AiProvider provider = aiConfig.getProvider();
        if (provider.equals(AiProvider.OPENAI)) return new OpenAiConfig(AiConfig.getInstance());
        if (provider.equals(AiProvider.CLAUDEAI)) return new ChatConfigImpl(AiConfig.getInstance());
        return new AzureConfig(AiConfig.getInstance());
    }
}
