package t3.eldanex.gui.chatGPT.context;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import app.utils.FeatureFlag;
import stubs.ai.AiProviderStandIn;
import t3.common.ai.settings.AiSettings;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.utils.connman.ai.AiProvider;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.SessionSettings;
import t3.utils.settings.ai.AiConfig;

/**
 * With the support chat tools switched on, the AI helper in the main window runs the support
 * checks as a tool call: the proxy setting and the operating system's version command, rendered
 * into the support report. The AI provider is the stand-in on this machine; the licence checks stay
 * in force.
 */
class SupportChecksInWindowTest {

	@TempDir
	static Path home;
	private static AiProviderStandIn provider;

	@BeforeAll
	static void start() throws Exception {
		// Set first, before the feature flags and the AI settings are read, so everything this
		// test saves goes under the temporary home.
		System.setProperty("user.home", home.toString());
		// Set before FeatureFlag.init() so the support chat tools flag is already on when the
		// window opens.
		System.setProperty("3t.featureFlags", "supportChatTools=true");
		FeatureFlag.init();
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
	}

	@AfterAll
	static void stop() throws Exception {
		stopWindow();
		provider.close();
	}

	@Test
	void helperRunsTheSupportChecksIntoTheReport() {
		Shell host = new Shell(display);
		host.setLayout(new FillLayout());
		GlobalAiHelpComposite helper = new GlobalAiHelpComposite(host, AppWindow.getInstance());
		host.setSize(500, 800);
		host.open();
		// The checks are asked for as one comma-separated, lower-case string with the operating
		// system first. The report still lists PROXY first, because it keeps the declared order
		// rather than the order asked.
		helper.promptInput.setRawText("support-checks {\"checks\": \"operating_system, proxy\"}");
		helper.toolbarController.conversation.requestAnswer();

		// The answer arrives asynchronously, so the test waits until the tool result has been
		// added to the chat.
		waitFor(() -> lastAnswer(helper).contains("Tool result:"));
		String report = lastAnswer(helper);
		// The checks come in their declared order, each opened by who asked for it.
		int proxy = report.indexOf("[assistant] PROXY - OK");
		int system = report.indexOf("[assistant] OPERATING_SYSTEM - OK");
		assertTrue(proxy >= 0 && system > proxy, report);
		assertTrue(report.contains("No fixed proxy is set; the system proxy selector decides."), report);
		// The version command ran on this machine and its own output is the reply.
		assertTrue(report.matches("(?s).*OS_COMMAND  /\\S*/uname -a\n.*"), report);
		assertTrue(report.contains("COMPLETED, exit code 0"), report);
		assertTrue(report.contains(System.getProperty("os.name")), report);
		host.dispose();
	}

	@Test
	void anUnknownCheckIsRefusedWithTheNamesOfTheChecks() {
		Shell host = new Shell(display);
		host.setLayout(new FillLayout());
		GlobalAiHelpComposite helper = new GlobalAiHelpComposite(host, AppWindow.getInstance());
		host.setSize(500, 800);
		host.open();
		// The array form names one known and one unknown check. The whole request is refused, so
		// the known PROXY check must not run either.
		helper.promptInput.setRawText("support-checks {\"checks\": [\"proxy\", \"disk\"]}");
		helper.toolbarController.conversation.requestAnswer();

		waitFor(() -> lastAnswer(helper).contains("Tool result:"));
		String answer = lastAnswer(helper);
		assertTrue(answer.contains("Error: checks must be a list of PROXY, OPERATING_SYSTEM; 'disk' is not one of them."),
				answer);
		// No "[assistant]" line at all shows that not even the valid check ran.
		assertTrue(!answer.contains("[assistant]"), "no check ran: " + answer);
		host.dispose();
	}

	/**
	 * Builds the text of the assistant messages after the last user message. Each user message
	 * clears what came before, so the result is empty while the newest message is the user's.
	 */
	private static String lastAnswer(GlobalAiHelpComposite helper) {
		StringBuilder answer = new StringBuilder();
		for (ChatMessage message : helper.chatView.getMessages()) {
			if (message.isUser()) {
				answer.setLength(0);
			} else {
				answer.append(message.getText()).append('\n');
			}
		}
		return answer.toString();
	}
}
