/*
 * Points the AI chat client at a local provider server and checks the answers for each supported
 * provider and for a missing key. The server's PEM certificate goes into the user certificate
 * folder before the tests and is deleted after them. configure writes one settings object holding
 * keys and addresses for all three providers, and sets the chosen provider and model. ask builds a
 * fresh client from the saved settings, initializes it and sends one request. Each test calls
 * configure first, so the empty key left by the last test does not reach the others.
 */
package t3.eldanex.gui.chatGPT.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ai.AiProviderStandIn;
import t3.common.ai.settings.AiSettings;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.utils.connman.ai.AiProvider;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.security.certs.CertificateStore;
import t3.utils.settings.ai.AiConfig;

/**
 * The AI helper settings choose the provider, key, address and model, and the chat client talks to
 * that provider: each of OpenAI, Claude and Azure OpenAI is reached through its base URL or
 * endpoint setting, here the provider stand-in on this machine.
 */
class ProviderClientsTest {

	private static AiProviderStandIn standIn;
	private static Path certificate;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = AiProviderStandIn.start();
		Path folder = CertificateStore.INSTANCE.getUserCertificateFolder();
		// Creates the folder if needed; an existing folder is left as is.
		Files.createDirectories(folder);
		certificate = folder.resolve("ai-standin.pem");
		Files.writeString(certificate, standIn.getCertificatePem());
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
		// deleteIfExists tolerates the file being gone already.
		Files.deleteIfExists(certificate);
	}

	private static void configure(AiProvider provider, String model) {
		// Changes are made on the object from edit() and written back with save() at the end.
		AiSettings settings = AiConfig.getInstance().edit();
		settings.setAiHelperEnabled(true);
		settings.setProvider(provider);
		settings.setAiHelperModel(model);
		// The same key object serves all three providers.
		SecureValue key = new SecureValue("test-key".toCharArray());
		settings.getOpenAiSettings().setApiKey(key);
		settings.getOpenAiSettings().setBaseUrl(standIn.getOpenAiBaseUrl());
		settings.getClaudeAiSettings().setApiKey(key);
		settings.getClaudeAiSettings().setBaseUrl(standIn.getAnthropicBaseUrl());
		settings.getAzureAiSettings().setApiKey(key);
		settings.getAzureAiSettings().setEndpoint(standIn.getAzureEndpoint());
		AiConfig.getInstance().save(settings);
	}

	private static String ask(String question) {
		MultiProviderChatClient client = new MultiProviderChatClient(AiConfig.getInstance());
		// isConfigured is asserted before initialize and the request.
		assertTrue(client.isConfigured());
		client.initialize();
		return client.chat(new ChatRequest().withSystemPrompt("Answer briefly.").withUserMessage(question));
	}

	@Test
	void openAiAnswersThroughItsBaseUrl() {
		configure(AiProvider.OPENAI, "gpt-test");
		// The summary reads provider name, a middle dot, then the model.
		assertEquals("OpenAI · gpt-test", AiConfig.getInstance().getSummary());
		// The server's reply ends with the question sent; the Claude test only checks that the
		// question is contained, and the Azure test that the reply equals it exactly.
		assertTrue(ask("how many orders today?").endsWith("how many orders today?"));
	}

	@Test
	void claudeAnswersThroughItsBaseUrl() {
		configure(AiProvider.CLAUDEAI, "claude-test");
		assertEquals(AiProvider.CLAUDEAI, AiConfig.getInstance().getProvider());
		assertTrue(ask("list the indexes").contains("list the indexes"));
	}

	@Test
	void azureAnswersThroughItsEndpointOverTrustedHttps() {
		configure(AiProvider.AZURE, "my-deployment");
		assertEquals("db.orders.find({\"status\": \"open\"})", ask("db.orders.find({\"status\": \"open\"})"));
	}

	@Test
	void missingKeyLeavesTheClientUnconfigured() {
		configure(AiProvider.OPENAI, "gpt-test");
		AiSettings settings = AiConfig.getInstance().edit();
		// An empty SecureValue replaces the OpenAI key; the other providers keep theirs, but
		// OpenAI stays the selected provider.
		settings.getOpenAiSettings().setApiKey(new SecureValue());
		AiConfig.getInstance().save(settings);

		assertFalse(new MultiProviderChatClient(AiConfig.getInstance()).isConfigured());
		// The status for the selected provider ends with "no API key".
		assertTrue(AiConfig.getInstance().getStatus().endsWith("no API key"));
	}
}
