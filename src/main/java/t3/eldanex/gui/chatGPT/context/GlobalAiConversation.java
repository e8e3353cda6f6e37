package t3.eldanex.gui.chatGPT.context;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Shell;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.BackgroundTask;
import t3.utils.settings.ai.AiConfig;
import t3.utils.swt.SwtUtils;
import eldanex.gui.chatGPT.AiHelperUtils;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.eldanex.gui.chatGPT.model.RequestToken;
import t3.eldanex.gui.chatGPT.client.AiAssistant;
import t3.eldanex.gui.chatGPT.client.ChatMemoryRegistry;
import t3.eldanex.gui.chatGPT.client.ChatService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;

/**
 * Conversation state of the Global AI Helper: the chat service lifecycle,
 * request tracking, callback handling and error mapping.
 */
class GlobalAiConversation {

	/**
	 * The counter starts at 0 and the shown code only ever increments it, so -1 never equals a
	 * real request id.
	 */
	private static final long NO_REQUEST = -1L;

	/**
	 * Keys are substrings of provider error messages and are tried in this order; the first match
	 * replaces the whole message with its text.
	 */
	private static final List<Map.Entry<String, String>> ERROR_REPLACEMENTS = List.of(
			Map.entry("must have a corresponding `tool_use` block", """
					Too many tools were called at once, and this conversation can't recover. \
					Start a new conversation and ask for fewer operations at a time."""),
			Map.entry("messages: Field required", """
					Too many tools were called at once, so their results no longer fit in this \
					conversation's history. Please ask again for fewer operations at a time."""),
			Map.entry("which is the maximum allowed number of output tokens", """
					This model can't be used with the AI Helper's current response-length setting. \
					Please pick a different model in AI Helper preferences."""));

	final ChatInputPanel inputPanel;
	final ChatTranscript transcript;

	private final Supplier<String> keySupplier;
	private final Runnable onReset;
	private final Runnable onStarted;
	private final Supplier<String> systemPromptSupplier;
	private final Supplier<Shell> shellSupplier;
	final BooleanSupplier isDisposed;
	private final BooleanSupplier shouldResetConnection;
	private final Consumer<Boolean> setControlsEnabled;
	private final Supplier<List<ContextItem>> itemsSupplier;
	private final Function<String, ChatService> chatFactory;
	private final Consumer<String> onMessageSent;
	private final Supplier<CompletableFuture<Void>> futureSupplier;
	private final Consumer<Boolean> setBusy;
	/**
	 * Runs the deferred completion of requestAnswer; by default it runs on the SWT UI thread.
	 */
	private final Consumer<Runnable> uiRunner;

	/**
	 * Counter incremented by every conversation-changing action (reset, cancel,
	 * new request). In-flight requests compare their token against it so that
	 * stale results are dropped.
	 */
	final AtomicLong requestCounter = new AtomicLong(0);

	private ChatService chatService;
	private StreamingTextBuffer activeHandle;
	/**
	 * Holds the counter value of a send that waits for the data context, or NO_REQUEST when none
	 * waits.
	 */
	private long pendingRequestId = NO_REQUEST;

	/**
	 * Creates the composite state with the default chat service factory.
	 */
	GlobalAiConversation(ComposeDependencies dependencies) {
		// Each service is built from the shared AI configuration and the conversation key.
		this(dependencies, s -> new AiAssistant(AiConfig.getInstance(), s));
	}

	/**
	 * Test seam: {@code chatFactory} creates the {@link ChatService} for the
	 * conversation key. Use this overload to inject a fake service.
	 */
	GlobalAiConversation(
			ComposeDependencies dependencies,
			Function<String, ChatService> chatFactory) {
		// The completion is posted to the UI thread of the input panel.
		this(dependencies, chatFactory, runnable -> SwtUtils.asyncExec(dependencies.inputPanel(),
				runnable));
	}

	/** Test seam: also injects the UI-thread marshaller the background completion uses. */
	GlobalAiConversation(
			ComposeDependencies dependencies,
			Function<String, ChatService> chatFactory,
			Consumer<Runnable> uiRunner) {
		this.uiRunner = uiRunner;
		this.inputPanel = dependencies.inputPanel();
		this.transcript = dependencies.transcript();
		this.keySupplier = dependencies.keySupplier();
		this.onReset = dependencies.onReset();
		this.onStarted = dependencies.onStarted();
		this.systemPromptSupplier = dependencies.systemPromptSupplier();
		this.shellSupplier = dependencies.shellSupplier();
		this.isDisposed = dependencies.isDisposed();
		this.shouldResetConnection = dependencies.shouldResetConnection();
		this.setControlsEnabled = dependencies.setControlsEnabled();
		this.itemsSupplier = dependencies.itemsSupplier();
		this.chatFactory = chatFactory;
		this.onMessageSent = dependencies.onMessageSent();
		this.futureSupplier = dependencies.futureSupplier();
		this.setBusy = dependencies.setBusy();
	}

	void clearConversation() {
		// Any canceled note this adds is removed again by clearMessages below.
		if (isActive()) {
			cancelGeneration();
		}
		// Bumped even when nothing was active, so callbacks from an older stream that are still
		// arriving are discarded.
		requestCounter.incrementAndGet();
		if (chatService != null) {
			chatService.clearHistory();
		}
		// Done before startService, which asks the factory for a service under the same key.
		ChatMemoryRegistry.remove(keySupplier.get());
		inputPanel.setRawText("");
		transcript.setGenerating(false);
		transcript.clearMessages();
		inputPanel.onStreamStop();
		setControlsEnabled.accept(true);
		onReset.run();
		startService();
	}

	/**
	 * Cancels any in-progress generation, bumping the request counter so that
	 * stale results are discarded, and shows a "Generation canceled" note in
	 * the transcript.
	 */
	void cancelGeneration() {
		// Only a data-context wait was active: nothing has streamed yet, so no canceled note is
		// added.
		if (cancelPendingRequest()) {
			return;
		}
		// The counter moves before the service is told to cancel, so callbacks arriving during the
		// cancel already see their token as stale.
		requestCounter.incrementAndGet();
		if (chatService != null) {
			chatService.cancel();
		}
		// The partial text is read before the handle is dropped, so streamed text survives into
		// the canceled bubble.
		String partial = activeHandle != null ? activeHandle.getText() : "";
		activeHandle = null;
		transcript.endStream();
		transcript.setGenerating(false);
		transcript.addMessage(new ChatMessage(appendCanceledNote(partial), false));
		inputPanel.onStreamStop();
		setControlsEnabled.accept(true);
	}

	/**
	 * Reports whether a request is running or waiting for its data context.
	 */
	boolean isActive() {
		// Busy covers a running stream; the pending id covers a send still waiting for the data
		// context.
		return inputPanel.isBusy() || hasPendingRequest();
	}

	/**
	 * Clears only the data-context wait, never an already-streaming response.
	 *
	 * @return {@code true} when a pending request was cleared
	 */
	private boolean cancelPendingRequest() {
		if (!hasPendingRequest()) {
			return false;
		}
		// Bumping the counter makes the waiting completion fail its counter check, even if it runs
		// later.
		requestCounter.incrementAndGet();
		pendingRequestId = NO_REQUEST;
		inputPanel.onStreamStop();
		setBusy.accept(false);
		return true;
	}

	/**
	 * Returns {@code partial} with a trailing {@code *Generation canceled*} note
	 * appended on its own italic line. A trailing {@code ```} fence that was opened
	 * but never closed mid-stream is dropped first so the note does not render inside a
	 * stray code block. Returns just the note when there is no usable partial text.
	 *
	 * @param partial the raw body produced before cancellation
	 */
	static String appendCanceledNote(String partial) {
		final String note = "*Generation canceled*";
		if (StringUtils.isBlank(partial)) {
			return note;
		}
		// Example: "Here is\n```java\nint x" becomes "Here is\n\n*Generation canceled*".
		String body = stripIncompleteFence(partial).strip();
		if (body.isBlank()) {
			return note;
		}
		return body + "\n\n" + note;
	}

	/**
	 * Removes the final opened-but-unclosed markdown code fence, leaving balanced
	 * fences untouched.
	 */
	private static String stripIncompleteFence(String text) {
		// The limit -1 keeps trailing empty strings, so join restores balanced text exactly.
		// Example: "a\n```js\nx" has 1 fence at line 1 and yields "a"; "```\nx\n```" has 2 fences
		// and is returned unchanged.
		String[] lines = text.split("\n", -1);
		int fenceCount = 0;
		int lastFenceLine = -1;
		for (int i = 0; i < lines.length; i++) {
			// Indented fences count because leading whitespace is stripped; a fence marker after
			// other text on the line does not.
			if (lines[i].stripLeading().startsWith("```")) {
				fenceCount++;
				lastFenceLine = i;
			}
		}
		if (fenceCount % 2 == 0) {
			return text;
		}
		// Drops the unmatched fence line and everything after it.
		return String.join("\n", java.util.Arrays.copyOfRange(lines, 0, lastFenceLine));
	}

	/**
	 * Reports whether a {@link ChatService} exists, is configured, and the AI
	 * helper is available.
	 */
	boolean isServiceReady() {
		// AI availability is checked last, only once a configured service exists.
		return chatService != null
				&& chatService.isConfigured()
				&& AiHelperUtils.isAiAvailable();
	}

	/**
	 * (Re)creates and initializes the chat service, registers the tool-call
	 * listener, optionally resets its connection and refreshes the input controls.
	 */
	void startService() {
		// A restarted service must not receive a completion that was deferred for the previous
		// one.
		cancelPendingRequest();
		createService();
		chatService.setToolCallListener(
				(name, argsJson) -> SwtUtils.asyncExec(inputPanel, () -> {
					if (!this.isDisposed.getAsBoolean()) {
						transcript.startStep(name, argsJson);
					}
				}));
		chatService.initialize();
		// The reset comes after initialize, so it acts on the initialized service.
		if (shouldResetConnection.getAsBoolean()) {
			chatService.resetConnection();
		}
		inputPanel.refreshControls();
		onStarted.run();
	}

	/**
	 * Refreshes the transcript and the input panel.
	 */
	void refreshTranscript() {
		transcript.refresh();
		inputPanel.refresh();
	}

	/**
	 * Gathers the open-items count and asks the AI question if the service is ready.
	 */
	void askGlobalQuestion() {
		if (!PermissionChecker.checkFeature(getShell(), Feature.AI_HELPER)) {
			return;
		}
		// While a send waits for the data context, a new ask is ignored without feedback;
		// telemetry is logged only for asks that go ahead.
		if (isServiceReady() && !hasPendingRequest()) {
			ItemCounts counts = OpenItemCounter.countOpenItems(itemsSupplier.get());
			TelemetryReporter.INSTANCE.logAiHelperGlobalAskQuestion(counts.tabCount(), counts.connectionCount());
			requestAnswer();
		}
	}

	/**
	 * Sends immediately when the data context is ready; otherwise defers the
	 * request until it completes. Request ids prevent a slow build from entering
	 * a cleared, stopped, or later turn.
	 */
	void requestAnswer() {
		// Guarded here too, so only one deferred send can wait at a time.
		if (hasPendingRequest()) return;
		// The text is captured now, so a deferred send uses what the user asked, not later edits
		// to the input.
		String stableText = inputPanel.getText();
		CompletableFuture<Void> future = futureSupplier.get();
		// A completed future sends at once with the current text, which still equals stableText.
		if (future.isDone()) {
			sendCurrentText();
			return;
		}
		// Reads the counter without bumping it. Any later reset, cancel or new request moves the
		// counter, which turns this deferred completion into a no-op.
		long requestId = requestCounter.get();
		pendingRequestId = requestId;
		inputPanel.markBusy();
		setBusy.accept(true);
		// whenComplete fires on both success and failure, so a failed data-context build still
		// sends the captured text. The completion is marshalled to the UI thread through uiRunner.
		future.whenComplete(
				(value, throwable) ->
						uiRunner.accept(
								() -> completeRequest(stableText, requestId)));
	}

	private boolean hasPendingRequest() {
		return pendingRequestId != NO_REQUEST;
	}

	private void completeRequest(
			String stableText,
			long requestId) {
		// Both checks are needed. The pending id alone would accept a completion after another
		// action bumped the counter. The counter alone would accept one whose wait was already
		// cleared.
		if (pendingRequestId != requestId
				|| requestId != requestCounter.get()) {
			return;
		}
		// The wait is cleared before sending, so sendMessage runs as a normal send.
		pendingRequestId = NO_REQUEST;
		try {
			// A disposed view gets no send, but busy is still cleared in finally.
			if (!isDisposed.getAsBoolean()) {
				inputPanel.markBusy();
				sendMessage(stableText);
			}
		} finally {
			// Busy is cleared even if sendMessage throws, so the panel never stays stuck busy.
			setBusy.accept(false);
		}
	}

	/**
	 * Resets the connection of the live {@link ChatService}, if any.
	 */
	void resetConnection() {
		if (chatService != null) {
			chatService.resetConnection();
		}
	}

	/**
	 * Replays prior conversation history into the live service.
	 *
	 * @param history prior user and assistant messages
	 */
	void loadHistory(List history) {
		if (chatService != null) {
			chatService.loadHistory(history);
		}
	}

	private void createService() {
		chatService = chatFactory.apply(keySupplier.get());
		// Streaming is turned off whenever the plus mode is enabled.
		chatService.setStreamingEnabled(!AiHelperUtils.isAiHelperPlusEnabled());
	}

	private void sendCurrentText() {
		inputPanel.markBusy();
		sendMessage(inputPanel.getText());
	}

	private void sendMessage(String text) {
		// Blank text only stops the busy state; no message, token or request is created.
		if (StringUtils.isBlank(text)) {
			inputPanel.onStreamStop();
			return;
		}

		// The system prompt is read at send time, not when the request was deferred.
		ChatRequest request = new ChatRequest()
				.withSystemPrompt(systemPromptSupplier.get())
				.withUserMessage(text);

		// Show the sent message and clear the input if it still holds that text
		transcript.addMessage(new ChatMessage(text, true));
		onMessageSent.accept(text);
		// The input is cleared only if the user has not typed something new since the request was
		// captured.
		if (text.equals(inputPanel.getText())) {
			inputPanel.setRawText("");
		}
		// Controls are re-enabled by cancelGeneration, clearConversation or a current failure in
		// handleFailure.
		transcript.setGenerating(true);
		setControlsEnabled.accept(false);

		// A new request gets a fresh token from the counter, which invalidates older ones.
		RequestToken requestToken = RequestToken.next(requestCounter);
		runRequest(request, requestToken);
	}

	/**
	 * Executes one streaming request on a background thread. On failure the
	 * buffer is marked finished and {@link #describeError(Throwable)} supplies
	 * the message.
	 *
	 * @param request the fully built chat request
	 * @param requestToken the conversation generation the request belongs to
	 */
	private void runRequest(ChatRequest request, RequestToken requestToken) {
		// A fresh buffer per request so a retry never resumes a stale handle.
		StreamingTextBuffer handle = new StreamingTextBuffer(this, requestToken);
		// Recorded on the calling thread so cancelGeneration can recover the partial text.
		activeHandle = handle;
		new BackgroundTask(() -> {
			try {
				chatService.chatStreaming(request, new ResponseCallback(this, handle, requestToken));
			} catch (Exception ex) {
				// Covers failures thrown synchronously by chatStreaming. Marking the buffer
				// finished stops it from rendering further.
				handle.markFinished();
				// handleFailure posts its work to the UI thread, so it can be called from this
				// background thread.
				handleFailure(buildErrorDetails(ex, requestToken));
			}
		}, "GlobalAiHelpComposite::askOpenAI").start();
	}

	/**
	 * Wraps a provider failure with the token of the request it belongs to.
	 */
	private ErrorDetails buildErrorDetails(Throwable ex, RequestToken requestToken) {
		// Errors that are not Exceptions are wrapped because ErrorDetails carries an Exception.
		// describeError still sees the original throwable.
		Exception e = ex instanceof Exception exception
				? exception
				: new RuntimeException(ex);
		return new ErrorDetails(null, describeError(ex), e, requestToken);
	}

	/**
	 * Translates a raw backend error message into a user-facing explanation,
	 * replacing known opaque errors with clearer guidance. Falls back to the raw
	 * message, or to a generic note when there is none.
	 *
	 * @param ex the thrown error
	 * @return the message to show in the chat transcript
	 */
	String describeError(Throwable ex) {
		String messageText = messageFor(ex);
		// A throwable with no message reaches here as null, unless it is an UncheckedIOException,
		// which always gets the proxy hint.
		if (messageText == null || messageText.isEmpty()) {
			return "The AI service returned an empty response. Please try again."; //$NON-NLS-1$
		}
		return messageText;
	}

	private String messageFor(Throwable ex) {
		String rawMessage = ex.getMessage();
		// Checked before the UncheckedIOException branch, so the SSL message wins even when both
		// apply.
		if (rawMessage != null && rawMessage.contains("io.netty.handler.ssl.NotSslRecordException")) {
			return "Secure connection failed: To continue, please review and correct your proxy settings and AI Helper configuration.";
		}
		if (ex instanceof UncheckedIOException) {
			// Example: "Connection reset" becomes "Connection reset", a newline and the proxy
			// hint; a null or empty message leaves just the hint.
			String base = rawMessage != null && !rawMessage.isEmpty() ? rawMessage + "\n" : "";
			return base + "To continue, please review and correct your proxy settings and AI Helper configuration.";
		}
		// Entries are tried in list order and the first substring match wins.
		String mapped = rawMessage == null ? null : mapKnownError(rawMessage);
		return mapped != null ? mapped : rawMessage;
	}

	private String mapKnownError(String rawMessage) {
		for (Map.Entry<String, String> entry : ERROR_REPLACEMENTS) {
			if (rawMessage.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Applies a request failure on the UI thread when its token is still current
	 * and the UI is alive.
	 */
	final void handleFailure(ErrorDetails failure) {
		// Posted to the UI thread of the input panel, where the token is checked.
		SwtUtils.asyncExec(inputPanel, () -> {
			// Failures of a stale request are ignored entirely, including the UI re-enable,
			// because a newer action already owns the controls.
			if (failure.token().isCurrent(requestCounter) && !isDisposed.getAsBoolean()) {
				if (failure.hasException()) {
					reportFailure(failure.message(), failure.exception());
				} else {
					showErrorText(failure.text());
				}
				inputPanel.onStreamStop();
				inputPanel.focusInput();
				setControlsEnabled.accept(true);
			}
		});
	}

	/**
	 * Logs a classified error, renders the failure into the chat transcript,
	 * and shows the error dialog when the shell is available.
	 */
	private void reportFailure(String rawMessage, Exception ex) {
		// The failure is classified from the exception itself; the shown text is the mapped
		// message.
		ErrorInfo error = ErrorClassifier.classify(ex);
		TelemetryReporter.INSTANCE.logAiHelperGlobalError(error.category(), error.type(), error.detail());
		transcript.endStream();
		transcript.setGenerating(false);
		transcript.addMessage(new ChatMessage(rawMessage, false));
		appendStepsNote();
		Shell shell = getShell();
		// The dialog is shown only when a live shell is found; the transcript holds the message
		// either way.
		if (!SwtUtils.isDisposed(shell)) {
			MessageDialogs.showErrorDialog(shell, "Something went wrong", rawMessage);
		}
	}

	private Shell getShell() {
		return ShellResolver.resolveShell(shellSupplier);
	}

	/** Renders an error message as the assistant bubble and appends the steps note. */
	private void showErrorText(String message) {
		transcript.endStream();
		transcript.setGenerating(false);
		// A null message gives an empty assistant bubble.
		String body = message != null ? message.trim() : "";
		transcript.addMessage(new ChatMessage(body, false));
		appendStepsNote();
	}

	private void appendStepsNote() {
		String steps = transcript.getStepsText();
		// The steps text is added as a separate assistant message after the error; null means no
		// steps were recorded.
		if (steps != null) {
			transcript.addMessage(new ChatMessage(steps, false));
		}
	}
}
