package t3.eldanex.gui.chatGPT.context;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import stubs.ai.AiProviderStandIn;
import t3.common.ai.settings.AiSettings;
import t3.common.error.handler.CrashHandler;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.mongodb.app.WorkbenchApp;
import t3.utils.connman.ai.AiProvider;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.SessionSettings;
import t3.utils.settings.ai.AiConfig;

/**
 * With the support chat tools switched on, the sidebar's AI helper runs the log-collector tool on
 * what the program itself writes: an entry of its log, written through the program's logging
 * set-up, and the report its crash handler leaves. The AI provider is the stand-in on this
 * machine; the licence checks stay in force.
 */
class LogCollectorInWindowTest {

	@TempDir
	static Path home;
	private static AiProviderStandIn provider;
	private static GlobalAiHelpComposite helper;

	@BeforeAll
	static void start() throws Exception {
		// These properties are set before FeatureFlag.init and configureLogging, which run after
		// them.
		System.setProperty("user.home", home.toString());
		System.setProperty("3t.featureFlags", "supportChatTools=true");
		FeatureFlag.init();
		// Logging goes through the program's own set-up, so Logger.error below reaches the log
		// that the tool searches.
		WorkbenchApp.configureLogging();
		provider = AiProviderStandIn.start();

		AiSettings settings = AiConfig.getInstance().edit();
		settings.setAiHelperEnabled(true);
		settings.setProvider(AiProvider.OPENAI);
		settings.setAiHelperModel("gpt-test");
		settings.getOpenAiSettings().setApiKey(new SecureValue("test-key".toCharArray()));
		settings.getOpenAiSettings().setBaseUrl(provider.getOpenAiBaseUrl());
		AiConfig.getInstance().save(settings);

		SessionSettings.getInstance().setWelcomeSeen(true);
		openWindow();
		window.showAiHelper("sidebar");
		// The same sidebar helper answers both tests.
		helper = window.getLayoutManager().getAiHelperWindow().getHelper();
	}

	@AfterAll
	static void stop() throws Exception {
		stopWindow();
		provider.close();
	}

	@Test
	void theToolFindsAnEntryOfTheProgramsLog() {
		// "orders_2024" is the text the tool's query looks for.
		Logger.error("Import into shop.orders_2024 failed: disk full");

		String answer = ask("log-collector {\"query\": \"orders_2024\"}");
		assertTrue(answer.contains("ERROR: Import into shop.orders_2024 failed: disk full"), answer);
	}

	@Test
	void theToolFindsTheCrashReport() {
		CrashHandler.getInstance().handleCaughtException(new IllegalStateException("grid overflow"));

		String answer = ask("log-collector {\"source\": \"CRASHES\", \"query\": \"grid overflow\"}");
		assertTrue(answer.contains("Crash occurred"), answer);
		assertTrue(answer.contains("java.lang.IllegalStateException: grid overflow"), answer);
	}

	/** Asks the helper (sending asks the licence first; the request starts here) and waits for the tool's result. */
	private static String ask(String question) {
		helper.promptInput.setRawText(question);
		helper.toolbarController.conversation.requestAnswer();
		// Waits for the tool's result, not just any reply.
		waitFor(() -> answerTo(question).contains("Tool result:"));
		return answerTo(question);
	}

	/** The helper's messages after the question. */
	private static String answerTo(String question) {
		// Collects replies after the last user message that contains the question. A later user
		// message without it resets the result, and "" is returned then.
		StringBuilder answer = null;
		for (ChatMessage message : helper.chatView.getMessages()) {
			if (message.isUser()) {
				answer = message.getText().contains(question) ? new StringBuilder() : null;
			} else if (answer != null) {
				answer.append(message.getText()).append('\n');
			}
		}
		return answer == null ? "" : answer.toString();
	}
}
