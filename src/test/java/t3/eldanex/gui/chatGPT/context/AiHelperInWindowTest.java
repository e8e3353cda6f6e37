package t3.eldanex.gui.chatGPT.context;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.CollectionViewOpener;
import app.utils.connman.MongoServerConnection;
import eldanex.gui.chatGPT.AiHelperUtils;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;
import stubs.ai.AiProviderStandIn;
import t3.common.ai.settings.AiSettings;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.querybuilder.CopyContext;
import t3.eldanex.gui.resources.HelpTarget;
import t3.mcp.server.McpServerManager;
import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabRegistry;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connman.ai.AiProvider;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ai.AiConfig;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The AI helper's jobs in the main window, with a MongoDB server in this process and the AI provider
 * stand-in on this machine: the global helper answers with a database tool, an error is sent to it
 * to be explained, the collection tab's and the Aggregation Editor's own helpers turn a question
 * into the tab's query or pipeline, the collection tab's results keep their height beside its builder
 * and its helper (1500x950), the sidebar helper's transcript takes the pane's height,
 * generated code opens in a tab, and the MCP server started from its setting answers an MCP client.
 * The tests start behind the licence checks, which stay in force.
 */
class AiHelperInWindowTest {

	@TempDir
	static Path home;
	private static AiProviderStandIn provider;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		startServer(home);
		provider = AiProviderStandIn.start();

		AiSettings settings = AiConfig.getInstance().edit();
		settings.setAiHelperEnabled(true);
		settings.setProvider(AiProvider.OPENAI);
		settings.setAiHelperModel("gpt-test");
		settings.getOpenAiSettings().setApiKey(new SecureValue("test-key".toCharArray()));
		settings.getOpenAiSettings().setBaseUrl(provider.getOpenAiBaseUrl());
		AiConfig.getInstance().save(settings);

		openWindow();
		connection = connect(true);
		// Two orders with qty 5 and 1, so a filter of qty > 2 matches only _id 1.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
	}

	@AfterAll
	static void stop() throws Exception {
		// The MCP server started by one test is stopped before the window goes.
		McpServerManager.getInstance().stop();
		provider.close();
		stopWindow();
	}

	@Test
	void globalHelperAnswersWithADatabaseTool() {
		Shell host = new Shell(display);
		host.setLayout(new FillLayout());
		GlobalAiHelpComposite helper = new GlobalAiHelpComposite(host, window);
		host.setSize(500, 800);
		host.open();
		// The prompt names the list_databases tool and passes this connection's id; the answer
		// must then mention the shop database.
		helper.promptInput.setRawText("list_databases {\"connectionId\": \"" + connection.getId() + "\"}");
		// Sending asks the licence for the AI Helper first; the request itself starts here.
		helper.toolbarController.conversation.requestAnswer();

		waitFor(() -> lastAnswer(helper).contains("shop"));
		host.dispose();
	}

	@Test
	void anErrorIsSentToTheHelperToBeExplained() {
		Shell host = new Shell(display);
		host.setLayout(new FillLayout());
		GlobalAiHelpComposite helper = new GlobalAiHelpComposite(host, window);

		AiHelperUtils.sendToAssistant(AiHelperUtils.buildErrorPrompt("Import", "E11000 duplicate key error"));

		// The prompt is filled in asynchronously, hence the wait before it is read.
		waitFor(() -> helper.promptInput.getText().contains("E11000 duplicate key error"));
		assertTrue(helper.promptInput.getText().endsWith("Explain and help to find solution."));
		host.dispose();
	}

	@Test
	void collectionTabsHelperTurnsAQuestionIntoItsQuery() {
		CollectionTab tab = CollectionViewOpener.openCollectionTab(window,
				new ConnectionGroup(connection, "shop", "orders", null), "tree");
		// What the Collection menu's Show AI Helper runs, behind its licence check.
		tab.toggleAiHelper();
		AiHelpComposite helper = helperOf(tab);
		// A height above 0 shows that the helper was laid out, not only made visible.
		assertTrue(helper.isVisible() && helper.getSize().y > 0);

		ask(helper, "db.orders.find({\"qty\": {\"$gt\": 2}})");
		pressItem(helper, "Change query");
		// Only the filter part of the generated find() becomes the tab's query.
		assertEquals("{\"qty\": {\"$gt\": 2}}", tab.getQuery());

		// The helper's close item hides it; the toggle shows the same helper again.
		ToolItem popOut = findItem(helper, "Pop out");
		// The close item is taken by position: it is the item after Pop out on the same bar.
		popOut.getParent().getItem(popOut.getParent().indexOf(popOut) + 1).notifyListeners(SWT.Selection, null);
		assertFalse(helper.isVisible() || tab.isAiHelperShown());
		tab.toggleAiHelper();
		// Showing again reuses the same helper instead of creating a new one.
		assertTrue(helper.isVisible() && helperOf(tab) == helper);
		tab.getTabItem().dispose();
	}

	@Test
	void collectionTabShowsItsResultsBesideItsBuilderAndItsHelper() {
		// The layout is checked at 1500x950; the window is set back to 1200x900 at the end.
		shell.setSize(1500, 950);
		CollectionTab tab = CollectionViewOpener.openCollectionTab(window,
				new ConnectionGroup(connection, "shop", "orders", null), "tree");
		tab.loadPage(50, 0, false);
		// Two tree items are the two orders inserted at start-up.
		waitFor(() -> !tab.isRunning() && tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 2);
		Tree results = tab.getView().getTreeView().getTree();

		Menu context = results.getMenu();
		// Sending Show first lets a menu that fills itself on opening create its items before they
		// are searched.
		context.notifyListeners(SWT.Show, new Event());
		Arrays.stream(context.getItems()).filter(i -> i.getText().startsWith("Visual Query Builder")).findFirst()
				.orElseThrow().notifyListeners(SWT.Selection, new Event());
		CopyContext builder = find(tab, CopyContext.class);
		assertTrue(results.getSize().y > 100 && builder.getSize().y > 100, results.getSize() + " " + builder.getSize());

		// The builder is hidden first, so the results share the height with the helper alone.
		button(builder, "Hide").notifyListeners(SWT.Selection, new Event());
		// What the Collection menu's Show AI Helper runs, behind its licence check.
		tab.toggleAiHelper();
		AiHelpComposite helper = helperOf(tab);
		// 100 px each means neither the results nor the chat panel was squeezed to nothing by the
		// other.
		assertTrue(results.getSize().y > 100 && helper.chatPanel.getSize().y > 100,
				results.getSize() + " " + helper.chatPanel.getSize());
		tab.getTabItem().dispose();
		shell.setSize(1200, 900);
	}

	@Test
	void aggregationEditorsHelperTurnsAQuestionIntoItsPipeline() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		// The editor as it opens behind its licence check.
		AggregationEditor editor = AggregationEditor.create(folder, 0, false, connection, "shop", "orders", false, tab,
				null);
		editor.toggleAiHelper();
		AiHelpComposite helper = helperOf(editor);

		ask(helper, "db.orders.aggregate([{\"$match\": {\"qty\": {\"$gt\": 2}}}])");
		pressItem(helper, "Change pipeline");
		// The generated pipeline must become exactly one $match stage.
		assertEquals(1, editor.getStages().size());
		assertEquals("$match", editor.getStages().get(0).getOperatorName());

		editor.toggleAiHelper();
		assertFalse(helper.isVisible() || editor.isAiHelperShown());
		tab.dispose();
	}

	@Test
	void sidebarHelpersTranscriptTakesTheHeightTheInputLeaves() {
		window.showAiHelper("sidebar");
		flush();
		HelpTarget pane = window.getLayoutManager().getAiHelperWindow();
		GlobalAiHelpComposite helper = pane.getHelper();
		int pageHeight = pane.getParent().getClientArea().height;
		assertEquals(pageHeight, pane.getSize().y, "the pane fills the sidebar page");
		Rectangle transcript = helper.chatView.getBounds();
		Rectangle input = helper.promptInput.getBounds();
		// The transcript must take more than half the page, e.g. more than 400 of 800 px.
		assertTrue(transcript.height > pageHeight / 2, transcript + " of " + pageHeight);
		// The input's bottom edge must reach the bottom of the client area it shares with the
		// transcript.
		assertEquals(helper.chatView.getParent().getClientArea().height, input.y + input.height,
				"the input sits at the bottom");
		window.showAiHelper("sidebar");
	}

	@Test
	void generatedCodeOpensInATab() {
		new CodeChangeApplier(() -> null).applyChange("db.orders.find({\"qty\": 5})");

		// Passes once the registry's active tab is on shop.orders.
		waitFor(() -> {
			GeneratedTarget active = TabRegistry.getInstance().getActiveSnapshot();
			return active != null && "orders".equals(active.collection()) && "shop".equals(active.database());
		});
	}

	@Test
	void mcpServerStartedFromItsSettingListsTheDatabases() throws Exception {
		int port;
		// The socket only finds a free port and is closed before the MCP server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		AppSettings.getInstance().setLocalMcpEnabled(true);
		AppSettings.getInstance().setMcpPort(port);
		// What the startup sync runs when the setting (and the licence) allow the server.
		assertTrue(McpServerManager.getInstance().start());
		assertEquals(port, McpServerManager.getInstance().getPort());

		// The MCP call runs off the UI thread because the program's UI reads need this thread
		// dispatching; the same call made on this thread would wait on itself.
		String databases = onBackground(() -> {
			McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport
					.builder("http://127.0.0.1:" + McpServerManager.getInstance().getPort()).endpoint("/mcp").build())
					.build();
			try {
				client.initialize();
				McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest("list_databases",
						Map.of("connectionId", connection.getId().toString())));
				// The tool's text is taken from the first content item.
				return ((McpSchema.TextContent) result.content().get(0)).text();
			} finally {
				// Closed even when the tool call fails.
				client.closeGracefully();
			}
		});
		assertTrue(databases.contains("shop"), databases);
	}

	/** The helper's messages after the last question: the answer, then the note of the tool steps it ran. */
	private static String lastAnswer(GlobalAiHelpComposite helper) {
		// Cleared at each user message, so only replies after the last question stay. For example,
		// user, a, user, b, c gives "b\nc\n".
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

	/** The tab's own AI helper, inside it. */
	private static AiHelpComposite helperOf(Composite tab) {
		AiHelpComposite helper = find(tab, AiHelpComposite.class);
		assertNotNull(helper, "no AI helper in " + tab);
		return helper;
	}

	/**
	 * Scans the helper's collection (through the review of the prompt data, closed again), then asks
	 * the question (sending asks the licence first; the request starts here) and waits for the answer.
	 */
	private static void ask(AiHelpComposite helper, String question) {
		// Armed before the press because the review dialog runs its own event loop inside
		// pressItem; the timer fires within that loop and closes it.
		pressWhenShown(IDialogConstants.CLOSE_LABEL);
		pressItem(helper, "Review and change prompt data");
		waitFor(() -> !helper.needsScan());

		helper.questionInput.setPromptText(question);
		helper.submitQuestion();
		// Waits until the last message is no longer the user's, that is, until an answer has
		// arrived.
		waitFor(() -> !helper.chatPanel.getMessages().isEmpty()
				&& !helper.chatPanel.getMessages().get(helper.chatPanel.getMessages().size() - 1).isUser());
		// Lets the UI updates for the answer run before any items are pressed.
		flush();
	}

	/** Runs the call off the UI thread while the UI thread serves the program's UI reads. */
	private static <T> T onBackground(Supplier<T> call) {
		CompletableFuture<T> result = CompletableFuture.supplyAsync(call);
		// The UI thread sleeps until an event comes; the end of the call wakes it.
		result.whenComplete((value, error) -> display.wake());
		waitFor(result::isDone);
		// A failure in the call is rethrown here, wrapped in a CompletionException.
		return result.join();
	}

	private static void pressItem(Composite parent, String text) {
		ToolItem item = findItem(parent, text);
		if (item == null) {
			throw new AssertionError("no tool item " + text);
		}
		item.notifyListeners(SWT.Selection, null);
	}

	private static ToolItem findItem(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof ToolBar bar) {
				for (ToolItem item : bar.getItems()) {
					// A tool item matches on its tooltip or its text.
					if (text.equals(item.getToolTipText()) || text.equals(item.getText())) {
						return item;
					}
				}
			} else if (child instanceof Composite composite) {
				ToolItem found = findItem(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the button of the next dialog that shows one with that label (checked every 200 ms). */
	private static void pressWhenShown(String label) {
		display.timerExec(200, new Runnable() {
			private int tries;

			@Override
			public void run() {
				// The dialog's shell, whether or not it has the focus.
				Button button = null;
				for (Shell dialog : display.getShells()) {
					// Only visible shells that belong to a JFace Window are searched, and the
					// first button found is pressed.
					if (button == null && dialog.isVisible() && dialog.getData() instanceof Window) {
						button = button(dialog, label);
					}
				}
				if (button != null) {
					button.notifyListeners(SWT.Selection, null);
				} else if (++tries < 150) {
					display.timerExec(200, this);
				}
			}
		});
	}
}
