/*
 * An SWT panel for an AI chat about database collections, with a header that holds a status title
 * and a toolbar, a chat transcript, a source panel for the chosen collections, and a prompt input.
 * A question goes through askQuestion, which first runs scanCollections when a chosen collection
 * has no schema entry yet; submitQuestion then builds a ChatRequest from the owner's system prompt
 * plus the prompt data, and askOpenAI sends it on a background task. handleAnswer returns to the
 * UI thread and drops any answer whose RequestToken is no longer current. The scan results are
 * shared state: promptDataList, promptDataByKey, promptData and promptDataStale. saveState writes
 * the panel to a descriptor, and the descriptor constructor reads the same keys back.
 */
package t3.eldanex.gui.chatGPT.context;

import com.azure.ai.openai.models.ChatRequestSystemMessage;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import eldanex.gui.chatGPT.AiHelperUtils;
import eldanex.gui.chatGPT.ModelSettings;
import t3.eldanex.gui.chatGPT.client.AiAssistant;
import t3.eldanex.gui.chatGPT.client.ChatMemoryRegistry;
import t3.eldanex.gui.chatGPT.client.ChatService;
import t3.eldanex.gui.chatGPT.client.MultiProviderChatClient;
import t3.eldanex.gui.chatGPT.model.ChatContext;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.chatGPT.model.ChatRequest;
import t3.eldanex.gui.chatGPT.model.CollectionPromptData;
import t3.eldanex.gui.chatGPT.model.PromptDataInfo;
import t3.eldanex.gui.chatGPT.model.RequestToken;
import t3.eldanex.gui.model2.QueryOptions;
import app.utils.BackgroundTask;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import t3.utils.connman.ai.AiProvider;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.SchemaExporter;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.settings.ai.AiConfig;
import t3.utils.settings.ai.NetworkSettings;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledStringUtils;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.logging.TelemetryReporter;

public class AiHelpComposite extends Composite implements Restorable {

	/**
	 * Used as the header title, the default short title and the title of the pop-out window.
	 */
	private static final String AI_HELPER_TITLE = "AI Helper";
	/**
	 * Appended to I/O failure messages in askOpenAI.
	 */
	public static final String CONTINUE_HINT = "To continue, please review and correct your proxy settings and AI Helper configuration.";
	/**
	 * Used to name the background task that sends a request.
	 */
	protected static final String COMPOSITE_NAME = "AiHelpComposite";

	/**
	 * One entry per scanned collection. needsScan and hasPendingScans compare the chosen
	 * collections against this list, and clearPromptData swaps it for a new empty list.
	 */
	protected List<CollectionPromptData> promptDataList;
	protected ChatService chatService;
	/**
	 * A random id for each panel. It keys this panel's chat memory in ChatMemoryRegistry and is
	 * passed to AiAssistant; the memory is removed on dispose and on newConversation.
	 */
	private final String instanceId = UUID.randomUUID().toString();
    /**
     * Keyed by ChatContext and kept when clearPromptData runs, so a rescan can carry over the
     * field selection made earlier for the same collection.
     */
    protected final Map<ChatContext, CollectionPromptData> promptDataByKey = new HashMap<>();
	/**
	 * The snapshot that the field-selection dialog edits and that saveState writes. When
	 * promptDataStale is true, ensurePromptData rebuilds it from promptDataList.
	 */
	protected PromptDataInfo promptData;
	protected boolean promptDataStale = false;

	protected final ChatTranscript chatPanel;
	protected final SourcePanel sourcePanel;
	protected final PromptComposite questionInput;
	/**
	 * Set on the toolbar when the mouse enters it.
	 */
	protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
	protected final Composite container;
	protected final Object owner;
	protected final TabContent viewPart;
	/**
	 * Set to false in the constructor, so the pop toggle goes to togglePopOutWindow.
	 */
	protected final boolean embedded;
	protected final PromptTitle settingsStatus;

	protected Consumer<String> callback;
	protected Runnable onClose;

	protected ToolBar toolBar;
	protected Label statusLabel;
	protected ToolItem popToggle;
	protected ToolItem closeItem;
	protected ToolItem sendItem;
	protected UndockableTab popOutHandler;
	protected MongoServerConnection connection = null;
	protected boolean poppedOut = false;

	/**
	 * Each request captures this value in a RequestToken. newConversation increments it, so an
	 * answer that is still in flight is then discarded by handleAnswer.
	 */
	protected final AtomicLong requestCounter = new AtomicLong(0);

	/**
	 * Holds a connection id: it is assigned from connection.getId() or conn.getId(), used by
	 * findConnection, and saved under "uuid".
	 */
	protected UUID conversationId = null;

	/**
	 * Restore path: the widget arguments come from kind, and the saved question, source,
	 * transcript and prompt data come from the descriptor.
	 */
	AiHelpComposite(AiHelpComponentDescriptor descriptor, CompositeKind kind) {
		this((Composite) kind.get("parent"), (Consumer<String>) kind.get("callback"), (Runnable) kind.get("onClose"),
				kind.get("caller"));

		String question = (String) descriptor.get("question");
		// A blank saved question only clears focus from the input.
		if (StringUtils.isNotBlank(question))
			this.questionInput.setPromptText(question);
		else
			this.questionInput.clearFocus();

		this.conversationId = (UUID) descriptor.get("uuid");
		this.sourcePanel.setConnectionId(conversationId);

		String database = (String) descriptor.get("database");
		// The collections list is read only together with a database, and each name is rebuilt as
		// a CollectionRef on the connection id held in conversationId.
		if (database != null) {
			List<String> collections = (List<String>) descriptor.get("collections");
			collections.forEach(collection -> this.sourcePanel.getCollections().add(new CollectionRef(this.conversationId, database, collection)));
		}

		// The transcript is filled by a task queued on the UI thread, so it runs after the current
		// restore call has returned.
		runAfterRestore(() -> {
			final List<Map<String, Object>> memento = (List<Map<String, Object>>) descriptor.get("conversations");

			if (null != memento) {
				final List<ChatMessage> messages = memento.stream().map(ChatMessage::fromMap).toList();
				final List<ChatMessage> conversations = wrapLegacyMessages(descriptor, messages);
				this.chatPanel.addMessages(conversations);
			}
		});

		final Map<String, Object> promptDataInfo = (Map<String, Object>) descriptor.get("promptDataInfo");

		// Restored entries fill promptDataByKey so that field selections survive; promptDataList
		// is replaced on the next lines.
		if (null != promptDataInfo && !promptDataInfo.isEmpty()) {
			promptData = PromptDataInfo.fromMap(promptDataInfo);
			promptDataList.addAll(promptData.getEntries());
			promptDataList.forEach(c -> promptDataByKey.put(c.getContext(), c));
		}

		// The restored list is dropped here and promptData is marked stale, so needsScan returns
		// true for every saved collection and the first question rescans them. The rescan hides
		// fields that were not selected, using promptDataByKey.
		clearPromptData();
		sourcePanel.setUp();

	}

	/**
	 * For example, a saved assistant text "x" in a version 2 state becomes "```\nx\n```"; user
	 * messages are left unchanged. The peek step changes the message objects themselves.
	 */
	private static List<ChatMessage> wrapLegacyMessages(final AiHelpComponentDescriptor descriptor, List<ChatMessage> messages) {
		// States saved before version 3 get their non-user messages wrapped in code fences
		if (descriptor.getVersion() < 3) {
			messages = messages.stream().peek(msg -> {
				if (!msg.isUser())
					msg.setText("```\n" + msg.getText() + "\n```");
			}).collect(Collectors.toList());
		}
		return messages;
	}

	/** Runs the task once the restore that calls it has finished, on the UI thread. */
	private void runAfterRestore(Runnable task) {
		// The task is skipped if the panel is disposed before the queued call runs.
		SwtUtils.asyncExec(this, () -> {
			if (!isDisposed())
				task.run();
		});
	}

	/** The field selection was edited: the edited prompt data is kept and the state saved. */
	void updatePromptContext() {
		// Clearing the flag makes ensurePromptData keep the edited promptData instead of
		// rebuilding it from the scanned list.
		promptDataStale = false;
		stateChanged();
	}

	/**
	 * The order matters: questionInput has to exist before reloadChat, which calls updateButtons
	 * and refreshStatus. reloadChat also builds a new chat service, replacing the one made at the
	 * start.
	 */
	public AiHelpComposite(final Composite parent, Consumer<String> callback, Runnable onClose, final Object parentComposite) {
		super(parent, SWT.NONE);
		// Frees the chat memory held under this panel's instanceId.
		addListener(SWT.Dispose, (evt)->{
			ChatMemoryRegistry.remove(instanceId);
        });

		this.promptDataList = new ArrayList<>();
		this.callback = callback;
		this.onClose = onClose;
		this.owner = parentComposite;
		// Only a TabContent owner provides the tab item that popOutPanel and popInPanel move.
		this.viewPart = parentComposite instanceof TabContent ? (TabContent) parentComposite : null;
		this.embedded = false;

		createChatService();

		configureLayout();
		addPaintListener(evt -> SwtUtils.drawBorder(evt.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));
		setBackground(Theme.getColor("primary-background", ColorUtils.getColor(227, 227, 227)));
		setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

		container = new Composite(AiHelpComposite.this, SWT.NONE);
		container.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).spacing(0, 0).create());
		container.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

		String status = "";
		// If reading the status fails, the error is logged and the header shows an empty subtitle.
		try {
			status = AiConfig.getInstance().getStatus();
		} catch (Exception e) {
			Logger.error(e);
		}
		settingsStatus = new PromptTitle(AI_HELPER_TITLE, status);

		if (shouldCreateHeader())
			createHeader();

		chatPanel = new ChatTranscript(container, this::stateChanged, callback, this.owner);
		chatPanel.setLayout(GridLayoutBuilder.fillDefaults().create());
		chatPanel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		chatPanel.setChatHintGlobal(false);

		// When subclasses turn the content area off, sourcePanel stays null, and needsScan,
		// hasPendingScans, showSourceHeader and getSourceName check for that.
		if (hasContentArea()) {
			SwtUtils.addSeparator(container);
			sourcePanel = createSourcePanel();
			sourcePanel.setLayout(GridLayoutBuilder.fillDefaults().extendedMargins(-1, -1, -1, -5).create());
			sourcePanel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.END).grab(true, false).create());
		} else {
			sourcePanel = null;
		}

		questionInput = createQuestionInput();
		questionInput.setLayoutData(
				GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).hint(SWT.DEFAULT, questionInput.computeHeightForLines(5)).grab(true, false).create());
		registerSettingsListeners();
		reloadChat();
	}

	/**
	 * First tries to restore a saved panel with these widget arguments. Only if nothing is
	 * restored does it build a new panel and register it for state saving.
	 */
	public static AiHelpComposite getOrCreate(final Composite parent, Consumer<String> callback, Runnable onClose, Object owner) {
		final CompositeKind kind = new CompositeKind(
				"parent", parent,
				"callback", callback,
				"onClose", onClose,
				"caller", owner);

		AiHelpComposite pane = Restorable.restore(AiHelpComposite.class, kind);

		if( pane == null ) {
			pane = new AiHelpComposite(parent, callback, onClose, owner);
			pane.registerState();
		}
		return pane;
	}

    public static String getSubordinateStateKey() {
        return "aiHelpComposite";
    }

	private void registerSettingsListeners() {
		// Both listeners are registered with this panel as their owner.
		NetworkSettings.getInstance().addListener(evt -> onSettingsChanged(), this);
		AiConfig.getInstance().addListener(evt -> onSettingsChanged(), this);
	}

	/**
	 * A change to the AI or network settings updates the header subtitle, rebuilds the chat
	 * service and refreshes the transcript and input. Any exception is logged here and not passed
	 * back to the settings store.
	 */
	private void onSettingsChanged() {
		try {
			if (null != settingsStatus) {
				String status = AiConfig.getInstance().getStatus();
				settingsStatus.setSubtitle(null != status ? status : "");
			}
			reloadChat();
			refreshViews();
		} catch (Exception ex) {
			Logger.error("Exception during execution of property change listener of AISettingsStore");
			Logger.error(ex);
		}
	}

	/**
	 * AiAssistant is used only when the migration flag is on and the user has either the plus
	 * feature or a license with platform AI. It runs restricted when the plus helper is not
	 * enabled; in every other case a MultiProviderChatClient is used.
	 */
	private void createChatService() {
		final var aiSettings = AiConfig.getInstance();
		final var usePlatformSecretMode = FeatureFlag.AI_HELPER_LANGCHAIN4J_MIGRATION.isEnabled() &&
				(PermissionChecker.hasFeature(Feature.AI_HELPER_PLUS) || PermissionChecker.getLicense().isPlatformAiEnabled());
		if (usePlatformSecretMode) {
			chatService = new AiAssistant(aiSettings, instanceId);
			chatService.setRestricted(!AiHelperUtils.isAiHelperPlusEnabled());
		} else {
			chatService = new MultiProviderChatClient(aiSettings);
		}
	}

	protected SourcePanel createSourcePanel() {
		// When the source changes, this posts the source line to the transcript, picks a
		// connection if none is set, marks the prompt data for a rescan and saves state.
		return new SourcePanel(container, owner, connection, this::stateChanged,
				() -> {
					showSourceHeader();
					selectDefaultConnection();
					clearPromptData();
					stateChanged();
				});
	}

	/**
	 * Incrementing the counter first makes any answer still pending stale before the history and
	 * memory are wiped.
	 */
	public void newConversation() {
		requestCounter.incrementAndGet();
		chatService.clearHistory();
		ChatMemoryRegistry.remove(instanceId);
		questionInput.setPromptText("");
		chatPanel.clearMessages();
		stateChanged();
	}

	protected void setSendEnabled(final boolean enabled) {
		// Can be called from any thread; the change is applied on the UI thread, and only while
		// the item is not disposed.
		SwtUtils.runInUiThread(() -> {
			if (!SwtUtils.isDisposed(sendItem))
				sendItem.setEnabled(enabled);
		});
	}

	/**
	 * Writes the same keys that the descriptor constructor reads. The database is taken from the
	 * first collection, and only collection names are stored; their connection comes back from
	 * "uuid".
	 */
	public AiHelpComponentDescriptor saveState() {
		final AiHelpComponentDescriptor memento = new AiHelpComponentDescriptor();
		memento.put("question", questionInput.getRawText());
		memento.put("promptDataInfo", null != promptData ? promptData.toMap() : Collections.emptyMap());
		memento.put("conversations", chatPanel.getMessages().stream().map(ChatMessage::toMap).collect(Collectors.toList()));

		if (conversationId != null)
			memento.put("uuid", conversationId);

		List<CollectionRef> collections = sourcePanel.getCollections();
		if (!collections.isEmpty()) {
			// If the first collection has no database name, no collections are saved.
			if (collections.get(0).getDatabaseName() != null) {
				memento.put("database", collections.get(0).getDatabaseName());
				memento.put("collections",
						collections.stream().map(CollectionRef::getCollectionName).collect(Collectors.toList()));
			}
		}

		return memento;
	}

	/**
	 * Builds a two-column header: the status label on the left, and on the right a toolbar with
	 * configure, pop toggle and close items.
	 */
	protected void createHeader() {
		Composite headerPanel = new Composite(container, SWT.NONE);
		styleContainer(headerPanel);
		headerPanel.setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).margins(6, 6).create());
		headerPanel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		statusLabel = new Label(headerPanel, 1);
		statusLabel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
		applyControlBackground(statusLabel);

		// re-layout the parent on paint so that the title gets displayed
		statusLabel.addPaintListener(ev -> {
            if (!SwtUtils.isDisposed(statusLabel.getParent()))
                statusLabel.getParent().layout(true, true);
        });

		// Keep the label from showing the hand cursor
		SwtUtils.disableHandCursor(statusLabel);

		toolBar = (ToolBar) ToolBarFinder.DEFAULT.create(headerPanel);
		applyBackground(toolBar);
		toolBar.setLayoutData(GridDataBuilder.swtDefaults().create());

		ToolItem configure = new ToolItem(toolBar, SWT.PUSH);
		configure.setImage(IconRegistry.getImage(IconKey.CogWheel));
		configure.setToolTipText("Configure");
		configure.addSelectionListener(new ControlPanelSelectionListener(this));

		popToggle = new ToolItem(toolBar, SWT.PUSH);
		popToggle.setImage(IconRegistry.getImage(IconKey.TabPopOut));
		popToggle.setToolTipText("Pop out");
		addCloseItem(toolBar);

		toolBar.addListener(SWT.MouseEnter, e -> toolBar.setCursor(handCursor));

		if (!embedded) {
			// The handler calls showPoppedOut or showPoppedIn when the window opens or docks. Its
			// shell is disposed together with an owner that is a Composite.
			popOutHandler = new UndockableTab(container, AI_HELPER_TITLE, this::showPoppedOut, this::showPoppedIn);
			if (owner instanceof Composite)
				((Composite) owner).addListener(SWT.Dispose, evt -> popOutHandler.disposeShell());
		}

		popToggle.addListener(SWT.Selection, evt -> {
			if (embedded)
				togglePopState();
			else
				togglePopOutWindow();

			// The layout runs again so the toolbar shows the changed pop icon and the close item
			// added or removed.
			if (!SwtUtils.isDisposed(this))
				layout(true, true);
		});
	}


	/**
	 * Adds a close item to the end of the toolbar that runs the onClose callback.
	 */
	private void addCloseItem(final ToolBar tb) {
		closeItem = new ToolItem(tb, SWT.PUSH);
		closeItem.setImage(ImageUtils.getImage(ThemeSettings.INSTANCE.getIconPath() + "Close.png"));
		closeItem.addListener(SWT.Selection, evt -> onClose.run());
	}

	/**
	 * While popped out, the close item is removed and the short title becomes the owner's title,
	 * falling back to the default title when that is blank.
	 */
	private void showPoppedOut() {
		poppedOut = true;
		popToggle.setImage(IconRegistry.getImage(IconKey.TabPopIn));
		popToggle.setToolTipText("Pop in");
		if (!embedded) {
			if (!SwtUtils.isDisposed(closeItem))
				closeItem.dispose();
		}
		final String title = AiHelperUtils.getTitleOf(owner);
		settingsStatus.setShortTitle(StringUtils.isNotBlank(title) ? title : AI_HELPER_TITLE);
		refreshStatus();
	}

	/**
	 * The close item is added back only if it had been disposed, so it is not duplicated.
	 */
	private void showPoppedIn() {
		poppedOut = false;
		popToggle.setImage(IconRegistry.getImage(IconKey.TabPopOut));
		popToggle.setToolTipText("Pop out");
		if (shouldShowCloseItem())
			addCloseItem(toolBar);
		settingsStatus.setShortTitle(AI_HELPER_TITLE);
		refreshStatus();
	}

	private boolean shouldShowCloseItem() {
		final boolean closeItemHasBeenDisposed = SwtUtils.isDisposed(closeItem);
		return !embedded && closeItemHasBeenDisposed && canPopOut();
	}

	public boolean isPoppedOut() {
		return poppedOut;
	}

	public void updatePopOut() {
		if (null != popOutHandler)
			popOutHandler.activate();
	}

	public void onVisible() {
		// Called when the panel becomes visible; it resets the chat service's connection.
		chatService.resetConnection();
	}

	public void setQuestion(String question) {
		// A blank question is ignored. Otherwise the text is set on the UI thread, so callers on
		// other threads can use this method.
		if (StringUtils.isBlank(question))
			return;

		SwtUtils.runInUiThread(() -> {
			if (SwtUtils.isDisposed(questionInput))
				return;
			questionInput.setPromptText(question);
			questionInput.updateButtons();
			questionInput.focusPromptText();
		});
	}

	private void refreshViews() {
		chatPanel.refresh();
		questionInput.initialize();
	}

	/**
	 * Uses the same scan-then-act pattern as askQuestion. Change and send are disabled while the
	 * scan runs and enabled again after either success or an error dialog.
	 */
	private void openPromptEditorWhenReady() {
		if (needsScan()) {
			questionInput.setChangeEnabled(false);
			questionInput.setSendEnabled(false);
			scanCollections().thenRun(
					// Open the editor on the UI thread once scanning completes
					() -> SwtUtils.asyncExec(this, (Runnable) () -> {
							openPromptEditor();
							questionInput.setChangeEnabled(true);
							questionInput.setSendEnabled(true);
						})
			).exceptionally(e -> {
				// Report scanning errors
				Logger.error(e);
				SwtUtils.asyncExec(this, (Runnable) () -> {
					MessageDialogs.showException(getShell(), "Error", e);
					questionInput.setChangeEnabled(true);
					questionInput.setSendEnabled(true);
				});
				return null;
			});
		} else {
			openPromptEditor();
		}
	}

	/**
	 * The dialog works on a copy of promptData, so promptData changes only through the dialog's
	 * own path. Its review action shows the prompt that would be sent.
	 */
	private void openPromptEditor() {
		// Repeats the scan check after scanning: a collection whose scan yielded no entry stops
		// the editor here.
		if (hasPendingScans())
			return;
		Shell shell = container.getShell();
		if (promptDataByKey.isEmpty()) {
			MessageDialogs.showWarning(shell, "Source configuration", "Source configuration is invalid");
			return;
		}
		ensurePromptData();
		// Check if we actually have some fields to configure
		if (promptData.getEntries().stream().allMatch(c -> c.getFields().isEmpty())) {
			MessageDialogs.showWarning(getShell(), "No fields available",
					"There are no fields available in the selected collections to configure prompt data.");
			return;
		}
		PromptDataInfo currentPromptData = promptData.copy();
		FieldSelectionDialog dialog = new FieldSelectionDialog(this, container.getShell(), currentPromptData, this::showPromptReview, currentPromptData);
		dialog.open();
		questionInput.focusPromptText();
	}

	/**
	 * Rebuilds promptData only when it is missing or marked stale, so edits made in the dialog
	 * survive until the next clearPromptData.
	 */
	private void ensurePromptData() {
		if (null != promptData && !promptDataStale)
			return;
		promptData = new PromptDataInfo(promptDataList);
		promptDataStale = false;
	}

	/**
	 * The preview is the owner's system prompt followed by the display form of the prompt data,
	 * then a blank line, then the trimmed question.
	 */
	private void showPromptReview(final PromptDataInfo currentPromptData) {
		String promptDataString = currentPromptData.toDisplayString();
		final AiProvider provider = AiConfig.getInstance().getProvider();

		final String systemPrompt = AiHelperUtils.getSystemPrompt(owner.getClass());
		final String systemPromptString = String.valueOf(new ChatRequestSystemMessage(systemPrompt + promptDataString).getContent());
		final String prompt = systemPromptString + "\n\n" + questionInput.getTrimmedText();

		final String title = "The following prompt will be sent to " + provider.getProviderName()
				+ " to generate a query based on your input ";
		new PromptReviewDialog(getShell(), title, prompt).open();
	}

	protected PromptComposite createQuestionInput() {
		// The input sends through askQuestion, saves state on change and opens the field editor
		// through openPromptEditorWhenReady.
		return new AiHelpPromptComposite(this, container, this::askQuestion, this::stateChanged, this::openPromptEditorWhenReady);
	}

	public void resize(final int resizeHeight) {
		chatPanel.resize(resizeHeight);
	}

	final void openSettings() {
        // Records the context type of the owner before opening the AI helper preferences.
        TelemetryReporter.INSTANCE.logAiHelperSettingsOpened(AiHelperUtils.getContextType(owner));
		PreferencesDialogLauncher.openPreferences(getShell(), ConfiguredPreferenceDialog.AIHELPER);
	}

	private void styleContainer(final Composite container) {
		applyBackground(container);
		addPaintBorder(container);
	}

	private void applyBackground(final Composite container) {
		container.setBackground(getMessageBackground());
	}

	private void applyControlBackground(final Control control) {
		control.setBackground(getMessageBackground());
	}

	private void addPaintBorder(final Composite container) {
		container.addPaintListener(evt -> SwtUtils.drawBorderSides(evt.gc, container, ModelSettings.BORDER_COLOR, false, true, false, false));
	}

	/**
	 * These hooks return true here, and subclasses can override them to drop the source panel, the
	 * header or popping out.
	 */
	protected boolean hasContentArea() {
		return true;
	}

	protected boolean shouldCreateHeader() {
		return true;
	}

	protected boolean canPopOut() {
		return true;
	}

	/**
	 * Called on start and after every settings change. The step listener posts progress steps to
	 * the transcript on the UI thread, and the connection is passed on with the database of the
	 * first selected collection.
	 */
	protected void reloadChat() {
		createChatService();
		chatService.setStepListener((key, value) -> SwtUtils.asyncExec(this, (Runnable) () -> chatPanel.startStep(key, value)));
		if (this.connection != null) {
			final List<CollectionRef> collectionRefs = sourcePanel.getCollections();
			// The connection is passed on only while at least one collection is selected.
			if (!collectionRefs.isEmpty())
				chatService.setConnection(connection, collectionRefs.get(0).getDatabaseName());
		}
		chatService.initialize();
		// The connection is reset only while the panel is visible; onVisible covers the other
		// case.
		if (isVisible())
			chatService.resetConnection();
		questionInput.updateButtons();
		refreshStatus();
	}

	/**
	 * Opens the connection of each selected collection, so this.connection ends up as the last
	 * one's. The returned future completes when every scan has finished, and at once when there
	 * are no collections.
	 */
	private CompletableFuture<Void> scanCollections() {
		List<CompletableFuture<?>> futures = new ArrayList<>();
		final var queryOptions = AiHelperUtils.createDefaultOptions();
		for (CollectionRef c : sourcePanel.getCollections()) {
			this.connection = AppWindow.getInstance().getMongoApp().openConnection(c.getConnectionId(), false);
			sourcePanel.setConnection(this.connection);
			CompletableFuture<?> f = scanCollection(c, queryOptions);
			futures.add(f);
		}
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
	}

	/**
	 * Marks the prompt data for a rebuild; promptDataByKey is kept so field choices carry over to
	 * the next scan.
	 */
	private void clearPromptData() {
		promptDataList = new ArrayList<>();
		promptDataStale = true;
	}

	/**
	 * Does nothing when a connection is already set or no collection is chosen; otherwise it looks
	 * up the connection by conversationId.
	 */
	private void selectDefaultConnection() {
		if (this.connection != null || sourcePanel.getCollections().isEmpty())
			return;
		this.connection = AppWindow.getInstance().getMongoApp().findConnection(conversationId);
		sourcePanel.setConnection(this.connection);
	}

	/**
	 * The first scanned connection's id becomes the conversation id when none was set. Documents
	 * are sampled as the query options say.
	 */
	private CompletableFuture<?> scanCollection(final CollectionRef c, QueryOptions queryOptions) {
		// The scan needs this.connection to be set; scanCollections assigns it just before this
		// call.
		if(conversationId == null) {
			conversationId = connection.getId();
			sourcePanel.setConnectionId(conversationId);
		}
		final SchemaExporter scanner = new SchemaExporter();
		return scanner.exportAsync(
				c.createDataSource(connection, queryOptions),
				// Result consumer: document, query and count
				(d, q, count) -> {
					try {
						DocumentAttribute root = (DocumentAttribute) d;
						List fields = toFieldList(root);
						ChatContext key = new ChatContext(c.getConnectionId(), c.getContextConnectionName(), c.getDatabaseName(), c.getCollectionName());
						CollectionPromptData newPromptData = new CollectionPromptData(key, fields);
						// When a prior entry exists for the same key, the new fields are cut down
						// to that entry's selection. The map then holds the new entry.
						if (promptDataByKey.get(key) != null)
							AiHelperUtils.hideUnlistedFields(newPromptData, promptDataByKey.get(key).selectFields(true));
						promptDataByKey.put(key, newPromptData);
						if (!promptDataList.contains(newPromptData))
							promptDataList.add(newPromptData);
					} catch (Exception ex) {
						Logger.error(ex, "Schema-scan post-processing failed for '" + c.getCollectionName() + "'");
					}
				},
				// Error consumer: log a warning and continue without the schema
				(Consumer<Throwable>) ex -> Logger.warn(ex, "Schema scan failed for '" + c.getCollectionName() + "'; continuing without its schema."));
	}

	private List toFieldList(DocumentAttribute root) {
		return SchemaFieldExtractor.extract(root);
	}

	/**
	 * Requires the AI helper feature; without it the method returns before recording telemetry or
	 * scanning.
	 */
	protected void askQuestion() {
		if (!PermissionChecker.checkFeature(getShell(), Feature.AI_HELPER))
			return;
		TelemetryReporter.INSTANCE.logAiHelperAskQuestion(AiHelperUtils.getContextType(owner));
		if (needsScan()) {
			questionInput.setChangeEnabled(false);
			questionInput.setSendEnabled(false);
			scanCollections().thenRun(
					// Submit on the UI thread once scanning completes
					() -> SwtUtils.asyncExec(this, (Runnable) () -> {
						submitQuestion();
						questionInput.setChangeEnabled(true);
						questionInput.setSendEnabled(true);
					})
			).exceptionally(e -> {
				// Report scanning errors
				Logger.error(e);
				SwtUtils.asyncExec(this, (Runnable) () -> {
					MessageDialogs.showException(getShell(), "Error", e);
					questionInput.setChangeEnabled(true);
					questionInput.setSendEnabled(true);
				});
				return null;
			});
		} else {
			submitQuestion();
		}
	}

	/**
	 * Returns early if a scan produced no entry, if the question is blank, or if RequestCheck
	 * rejects the request; in each case the input is refreshed and no message is added.
	 */
	protected void submitQuestion() {
		questionInput.reset();
		if (hasPendingScans())
			return;
		final String question = questionInput.getTrimmedText();
		if (StringUtils.isBlank(question)) {
			questionInput.refreshState(true);
			return;
		}

		ensurePromptData();
		final String systemPrompt = getSystemPromptText();
		final ChatRequest chatRequest = new ChatRequest()
				.withSystemPrompt(systemPrompt)
				.withQuestion(question);

		// Stop before updating the UI if the request is not accepted
		if (!hasUsableResult(new RequestCheck(chatRequest))) {
			questionInput.refreshState(true);
			return;
		}

		// The question is shown, the input is cleared and send is disabled. The token captured now
		// lets handleAnswer drop the answer if a new conversation starts meanwhile.
		chatPanel.addMessage(new ChatMessage(question, true));
		questionInput.setPromptText("");
		chatPanel.setGenerating(true);
		setSendEnabled(false);
		askOpenAI(chatRequest, RequestToken.capture(requestCounter));
	}

	/**
	 * The owner's class selects the base system prompt, and the prompt form of promptData is
	 * appended to it. ensurePromptData must run first so promptData is not null.
	 */
	@NotNull
	protected String getSystemPromptText() {
		final String promptDataString = promptData.toPromptString();
		return AiHelperUtils.getSystemPrompt(owner.getClass()) + promptDataString;
	}

	private boolean hasUsableResult(RequestCheck token) {
		return token != null && token.getRequest() != null && token.isAccepted();
	}

	/**
	 * A dark theme brightens each channel by 6, clamped: a base of (30,30,30) gives (36,36,36). A
	 * light theme uses the base unchanged, which defaults to (227,227,227).
	 */
	protected Color getMessageBackground() {
		Color colorBase = Theme.getColor("primary-background", ColorUtils.getColor(227, 227, 227));
		int range = ThemeSettings.INSTANCE.isDarkTheme() ? 6 : 0;
		return ColorUtils.getClampedColor(colorBase.getRed() + range, colorBase.getGreen() + range, colorBase.getBlue() + range);
	}

	/**
	 * Adds a line such as "Source : c1 > db > orders" with "Source :" in bold; a missing name
	 * shows as empty, giving for example "Source : c1 >  > ".
	 */
	public void showSourceHeader() {
		if (null == sourcePanel)
			return;

		final StyledString styledString = new StyledString();

		final ChatContext info = sourcePanel.getSourceInfo();
		styledString.append("Source : ").append(
				null != info.getConnectionName() ? info.getConnectionName() : "").append(" > ").append(
				null != info.getDatabaseName() ? info.getDatabaseName() : "").append(" > ").append(
				null != info.getCollectionName() ? info.getCollectionName() : "");

		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = "Source :".length();
		styleRange.fontStyle = SWT.BOLD;

		StyledStringUtils.applyStyle(styledString, styleRange);
		chatPanel.addStyledMessage(styledString);
	}

	public String getSourceName() {
		if (null == sourcePanel) {
			return null;
		}
		return sourcePanel.getSourceInfo().getDatabaseName();
	}

	/**
	 * The finally block always passes a result to handleAnswer. On failure the response is null
	 * and the error holds the exception message, or for a netty SSL record error a short
	 * secure-connection message, with CONTINUE_HINT added for I/O errors.
	 */
	protected void askOpenAI(final ChatRequest chatRequest, final RequestToken requestToken) {
		new BackgroundTask(() -> {
			String response = null;
			String error = "";
			try {
				response = chatService.chat(chatRequest);
			} catch (UncheckedIOException e) {
				error = e.getMessage() + "\n" + CONTINUE_HINT;
				if (e.getMessage().contains("io.netty.handler.ssl.NotSslRecordException")) {
					error = "Secure connection failed: " + CONTINUE_HINT;
				}
			} catch (Exception e) {
				error = e.getMessage();
			} finally {
				handleAnswer(new AskResult(response, error, requestToken));
			}
		}, COMPOSITE_NAME + "::askOpenAI").start();
	}

	/**
	 * Runs on the UI thread and ignores stale tokens before touching any widget. An error is shown
	 * in a dialog and also added to the transcript; a reply is trimmed, and is formatted as a
	 * query when the license allows it.
	 */
	private void handleAnswer(final AskResult result) {
		SwtUtils.asyncExec(this, (Runnable) () -> {
			if (!result.getToken().isCurrent(requestCounter))
				return;

			if (result.hasError()) {
				final String error = result.getError();
				TelemetryReporter.INSTANCE.logAiHelperError(AiHelperUtils.getContextType(owner), error);
				SwtUtils.asyncExec(AiHelpComposite.this, (Runnable) () -> {
					MessageDialogs.showErrorDialog(getShell(), "Something went wrong", error);
					chatPanel.setGenerating(false);
					clearLoadingMessage();
					chatPanel.addMessage(new ChatMessage(error, false));
				});
			} else {
				if (!isDisposed()) {
					chatPanel.setGenerating(false);
					clearLoadingMessage();
					final String t = result.getResponse();
					String text = null != t ? t.trim() : "";

					if (PermissionChecker.getLicense().hasQueryFormatting() || PermissionChecker.getLicense().hasSqlQueryFormatting()) {
						text = AiHelperUtils.formatQuery(t, sourcePanel.getCollections(),
								this.getSourceName(), owner);
					}
					chatPanel.addMessage(new ChatMessage(text, false));
				}
			}

			// Input and send are enabled again after both errors and replies.
			if (!isDisposed()) {
				questionInput.refreshState(true);
				questionInput.focusPromptText();
				setSendEnabled(true);
			}
		});
	}

	/**
	 * Keeps the step text shown during generation as its own message, placed before the answer.
	 */
	private void clearLoadingMessage() {
		String loadingMessage = chatPanel.getStepsText();
		if (null != loadingMessage) {
			chatPanel.addMessage(new ChatMessage(loadingMessage, false));
		}
	}

	/**
	 * Opens the pop-out window or docks it back, and then runs onClose in both cases.
	 */
	private void togglePopOutWindow() {
		if (null == popOutHandler)
			return;
		if (!poppedOut)
			popOutHandler.open(getDisplay());
		else
			popOutHandler.dock();
		onClose.run();
	}

	private void togglePopState() {
		if (!poppedOut)
			popOutPanel();
		else
			popInPanel();
	}

	/**
	 * Detaches the tab that holds this panel, with no target folder, and updates the header only
	 * if the detach does not throw.
	 */
	private void popOutPanel() {
		final TabItem prevState = getPartState();
		if (null == prevState)
			return;
		final TabFolderManager manager = prevState.getFolder().getManager();
		if (null == manager)
			return;
		try {
			manager.detach(prevState, null);
			showPoppedOut();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Attaches the tab to the window's active folder at position -1; it stops if there is no tab
	 * item, no manager or no usable active folder.
	 */
	private void popInPanel() {
		final TabItem prevState = getPartState();
		if (null == prevState || !poppedOut)
			return;
		final TabFolderManager manager = prevState.getFolder().getManager();
		if (null == manager)
			return;

		final TabFolderManager tabFolder = AppWindow.getInstance().getTabFolder();
		if (null == tabFolder)
			return;

		final DTabFolder xItem = tabFolder.getActiveFolder();
		if (null == xItem || xItem.isDisposed())
			return;
		try {
			manager.attach(prevState, xItem, -1);
			showPoppedIn();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	private TabItem getPartState() {
		return null != viewPart ? viewPart.getTabItem() : null;
	}

	/**
	 * The label shows the short or full title depending on poppedOut, and the pop-out window
	 * always gets the full title.
	 */
	private void refreshStatus() {
		if (SwtUtils.isDisposed(statusLabel) || SwtUtils.isDisposed(this))
			return;
		final String title = settingsStatus.getTitle(poppedOut);
		statusLabel.setText(title);

		// update the title of the pop-out tab item
		final String titleDisplayedInThePopOutTabItem = settingsStatus.getFullTitle();
		try {
			if (null != popOutHandler)
				popOutHandler.setTabTitle(titleDisplayedInThePopOutTabItem);
		} catch (Exception e) {
			Logger.error(e);
		}

		statusLabel.getParent().layout(true, true);
	}

	/**
	 * True as soon as one chosen collection has no prompt data entry; it is false with no source
	 * panel or no chosen collections.
	 */
	protected boolean needsScan() {
		if (sourcePanel == null)
			return false;
		for (CollectionRef c : sourcePanel.getCollections()) {
			boolean found = promptDataList.stream()
					.anyMatch(
							cd -> AiHelperUtils.isSameCollection(cd.getContext(), c));
			if (!found)
				return true;
		}
		return false;
	}

	/**
	 * Does the same check as needsScan, but reports the first unscanned collection in a dialog and
	 * refreshes the input.
	 */
	protected boolean hasPendingScans() {
		if (sourcePanel == null)
			return false;
		for (CollectionRef c : sourcePanel.getCollections()) {
			boolean found = promptDataList.stream()
					.anyMatch(
							cd -> AiHelperUtils.isSameCollection(cd.getContext(), c));
			if (!found) {
				MessageDialogs.showErrorDialog(getShell(), "Collection Scanning in progress",
						"The collection " + c.getCollectionName() + " has still not been scanned.");
				questionInput.refreshState(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * A valid collection replaces the chosen sources with this single one and marks the prompt
	 * data for a rescan. Otherwise the default connection is used and the source panel is set up
	 * again.
	 */
	public void selectCollection(final MongoServerConnection conn, final String db, final String collection) {

		conversationId = conn.getId();
		sourcePanel.setConnectionId(conversationId);

		if (chatService != null && conn != null)
			chatService.setConnection(conn, db);

		if (isValidCollection(db, collection)) {
			if (chatService != null)
				chatService.initialize();
			this.connection = conn;
			sourcePanel.setConnection(this.connection);

			CollectionRef ref = new CollectionRef(
					conn.getId(), db, collection);
			sourcePanel.getCollections().clear();
			sourcePanel.getCollections().add(ref);

			sourcePanel.selectCollection(connection, db, collection);

			clearPromptData();

			questionInput.updateButtons();
		} else {
			selectDefaultConnection();
			// explicitly set up 'sourcePanel' again
			sourcePanel.setUp();
		}
		// notify that the state of this composite changed
		this.stateChanged();
	}

	/**
	 * A non-null database is enough, even an empty one; the collection must be non-empty, so "" is
	 * rejected.
	 */
	private boolean isValidCollection(final String db, final String collection) {
		return db != null && collection != null && !collection.isEmpty();
	}

	protected void configureLayout() {
		setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).margins(1, 1).spacing(0, 0).create());
	}

	/**
	 * The saved state is the same descriptor that saveState builds.
	 */
	@Override
	public CompositeBase getState() {
		return saveState();
	}

}
