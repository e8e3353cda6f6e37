/*
 * Hosts the global AI helper in SWT: a conversation bar, a chat transcript, a prompt input panel
 * and a group of collaborating controllers, wired together through lambdas and method references
 * that read this composite's fields when called. The current conversation is a String id shared
 * with the collaborators through suppliers and setters. conversationStore holds the known ids,
 * chatMemory the selectable entries, and sessionController the state of each conversation.
 * Creating, switching and deleting conversations change that state, refresh the bar and request a
 * deferred save that ends in storeState. Construction order matters because later collaborators
 * are given references to earlier ones. Restoring saved state and attaching to an AppWindow happen
 * only after the main constructor has finished.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import eldanex.gui.chatGPT.AiHelperMessage;
import eldanex.gui.chatGPT.AiHelperUtils;
import eldanex.gui.chatGPT.ModelSettings;
import t3.eldanex.gui.chatGPT.client.ChatMemoryRegistry;
import t3.eldanex.gui.chatGPT.response.rendering.BlockRenderer;
import t3.eldanex.gui.chatGPT.response.rendering.ChartRenderer;
import t3.mcp.tabs.AiHelperService;
import app.utils.FeatureFlag;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.CompositeRegistry;
import t3.utils.state.Restorable;
import t3.utils.settings.ai.AiConfig;
import t3.utils.settings.ai.AiSettingsStore;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.logging.TelemetryReporter;

/**
 * Composite hosting the global AI Helper: a conversation bar, the chat transcript and the prompt
 * input panel.
 */
public class GlobalAiHelpComposite extends Composite implements Restorable {

  // --- i18n ---
  private static final String AI_HELPER_TITLE = "AI Helper";
  private static final String DELETE_CONVERSATION_TITLE = "Delete conversation";
  // Shared hint when AI Helper fails due to proxy configuration or transport issues.
  public static final String PROXY_SETTINGS_HINT =
      "To continue, please review and correct your proxy settings and AI Helper configuration.";
  private static final String CREATE_CONVERSATION_TITLE = "Create new conversation";
  /**
   * Key under which this composite's state is stored and looked up in the CompositeRegistry by
   * getOrCreate.
   */
  protected static final String COMPOSITE_KEY = "GlobalAiHelpComposite";
  private static final String REVIEW_PROMPT_TITLE = "Review prompt data";

  /**
   * Built on the default display when the field is initialised, handed to the conversation bar,
   * and disposed by the dispose listener.
   */
  protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

  protected final ChatTranscript chatView;

  protected final ChatInputPanel promptInput;

  protected final Composite container;

  protected final PromptTitle headerPanel;
  /**
   * Every conversation operation keys off this id. It starts as a fresh random UUID, and
   * switching, deleting, creating, syncing or a restore through the session state manager can
   * replace it.
   */
  private String currentConversationId = UUID.randomUUID().toString();

  /**
   * Holds the ids of the conversations this composite knows about. The dispose listener removes
   * each of them from ChatMemoryRegistry.
   */
  private final ConversationStore conversationStore = new ConversationStore();

  /**
   * Selectable conversation entries. Deletion picks the next current conversation from the
   * neighbour it returns.
   */
  private final PromptCollection chatMemory = new PromptCollection();

  /**
   * requestSave defers a call to persistState. Switch and delete hand their steps to runDeferred
   * instead of running them at once.
   */
  private final SaveDeferrer updateQueue = new SaveDeferrer(this::persistState);

  private ConversationManager sessionController;

  private AutoTitleScheduler draftStore;

  protected Consumer callback;

  protected Runnable closeAction;

  protected boolean busy = false;

  private SchemaScanner contextModel;

  private AttachedTabSelection conversationList;

  private MentionPopupController actionBar;

  private ConversationBar layoutController;

  /** Coordinator for toolbar and streaming actions. */
  ToolbarCoordinator toolbarController;

  /** The AI Helper sidebar. */
  private AiHelpSection sidebar;

  private CodeChangeApplier queryRouter;

  private SessionStateManager stateHolder;

  private TabMetadataWatcher focusWatcher;

  private PromptAssembler promptContextProvider;

  private ChatWindowController keyHandler;

  /**
   * The cast turns the method reference into a typed Consumer before it is stored in the raw
   * field. It is added to an AppWindow in attachAppWindow and removed again on dispose.
   */
  private final Consumer messageListener = (Consumer<AiHelperMessage>) this::onPromptEvent;

  /**
   * Removed from AiHelperService's close listeners when the composite is disposed.
   */
  private final Consumer conversationListener = (Consumer<UUID>) this::detachTab;

  // --- Persistence Support ---

  @Override
  public boolean isSavedOnExit() {
    // Always true, so this composite's state is marked for saving on exit.
    return true;
  }

  @Override
  public String getStateId() {
    // The same key getOrCreate uses for its registry lookup.
    return COMPOSITE_KEY;
  }

  // --- Constructors ---

  public GlobalAiHelpComposite(GlobalAiHelpCompositeSpec spec, CompositeKind kind) {
    // Restore path. A missing callback or onClose becomes a no-op, and a missing caller becomes
    // this class; the parent has no default. stateHolder can restore the spec only because the
    // delegated constructor has already created it in initActionHandler.
    this(
        (Composite) kind.getArg("parent"),
        kind.getArg("callback") != null ? (Consumer) kind.getArg("callback") : s -> {},
        kind.getArg("onClose") != null ? (Runnable) kind.getArg("onClose") : () -> {},
        kind.getArg("caller") != null ? kind.getArg("caller") : GlobalAiHelpComposite.class);
    // Restore state after construction
    stateHolder.restore(spec);
    // Handle AppWindow integration
    readAppWindow(kind);
  }

  /**
   * The appWindow argument is optional, so the composite is attached only when one was supplied.
   */
  private void readAppWindow(CompositeKind kind) {
    AppWindow window = (AppWindow) kind.getArg("appWindow");
    if (window != null) {
      attachAppWindow(window);
    }
  }

  /**
   * Wires prompt events from the window into this composite. onPromptEvent is then called for each
   * message the window delivers.
   */
  private void attachAppWindow(AppWindow window) {
    // The bar's close item is disposed whenever the composite is attached to an AppWindow.
    if (layoutController != null) {
      layoutController.disposeCloseItem();
    }
    window.addChangeListener(messageListener);

    // The listener's removal is tied to disposal, so the window stops calling into a composite
    // that no longer exists.
    addDisposeListener(e -> window.removeChangeListener(messageListener));
  }

  /**
   * Creates the composite and attaches it to the given AppWindow.
   *
   * @param parent the parent {@link Composite}
   * @param appWindow the AppWindow to attach to
   */
  public GlobalAiHelpComposite(Composite parent, AppWindow appWindow) {
    // Uses a no-op callback and close action and names this class as the caller, then attaches to
    // the window.
    this(parent, notUsed -> {}, () -> {}, GlobalAiHelpComposite.class);
    // Handle AppWindow integration
    attachAppWindow(appWindow);
  }

  /**
   * Constructs the chat composite with a given parent.
   *
   * @param parent the parent {@link Composite}
   */
  public GlobalAiHelpComposite(
      Composite parent, Consumer aCallback, Runnable aOnClose, Object caller) {
    super(parent, SWT.NONE);
    // The global feature flag is checked before any widget is built.
    GlobalAiHelpSupport.requireGlobalFlag();
    // The listener is registered this early, so its body null-checks toolbarController, draftStore
    // and actionBar in case disposal comes before they are set.
    initDisposeListener();
    callback = aCallback;
    closeAction = aOnClose;

    registerHost();
    // The container is the parent of the bar, the transcript, the input panel and the sidebar.
    container = GlobalAiHelpSupport.createFillComposite(this);
    headerPanel = GlobalAiHelpSupport.createPromptTitle(AI_HELPER_TITLE);
    // initialize the first conversation
    conversationStore.add(CollectionName.ofNonBlank(currentConversationId));
    // create the conversation bar
    layoutController =
        new ConversationBar(
            new ValidatorUtil(
                this,
                container,
                handCursor,
                headerPanel,
                this::onNewConversation,
                () -> aOnClose.run(),
                GlobalAiHelpSupport::openSettings,
                ModelSettings::isConfigured,
                b -> busy = b,
                this::getCurrentConversation,
                this::onInputChanged,
                this::onTitleEdited,
                this::onDeleteRequested));
    layoutController.build();
    // The transcript and input panel must exist first. The conversation list receives promptInput,
    // the context panel receives both, and the sidebar needs the list and the context panel.
    chatView = createChatView(caller);
    promptInput = createInputBar();
    initConversationList();
    initContextPanel();
    initDraftStore();
    initToolbar();
    initSidebar();
    // The session controller's suppliers read promptInput, conversationList, contextModel and
    // sidebar, so it is built after them.
    initSessionController();
    // The first conversation is activated in the session controller and selected in chatMemory,
    // which keeps both in step with conversationStore.
    sessionController.activate(CollectionName.ofNonBlank(currentConversationId));
    chatMemory.select(currentConversationId);
    // Initialize query router
    initQueryRouter();

    // stateHolder is handed sidebar and toolbarController directly, so it must follow initToolbar
    // and initSidebar.
    initActionHandler();
    // The assembler is given contextModel and sidebar, both already built at this point.
    initContextProvider();
    // keyHandler must exist before initActionBar, because keyHandler::onTabChosen and
    // keyHandler::handleKey are bound when that method runs, and a null receiver would throw a
    // NullPointerException.
    initKeyHandler();

    initActionBar();
    registerAiSettingsListeners();
    // Runs after initToolbar, because refreshLayoutContents calls toolbarController without a null
    // check.
    refreshLayoutContents();
  }

  /**
   * The session state manager reads and replaces the current id through the given supplier and
   * setter. Its UI work is routed through dispatchTask.
   */
  private void initActionHandler() {
    stateHolder =
        new SessionStateManager(
            new SessionHost(
                promptInput,
                chatView,
                conversationList,
                contextModel,
                sidebar,
                toolbarController,
                () -> currentConversationId,
                this::getCurrentConversation,
                this::getConversationMessages,
                this::syncConversationList,
                id -> currentConversationId = id,
                this::refreshLayoutContents,
                this::dispatchTask,
                this::updateSelectionState,
                this::resetPromptPlaceholder));
  }

  /**
   * Each supplier guards a field that may be null. Collections fall back to empty, the selected
   * tab to null, lock to false, and the prompt text to null rather than an empty string.
   */
  private void initSessionController() {
    sessionController =
        new ConversationManager(
            new ConversationContext(
                conversationStore,
                chatMemory,
                chatView::getMessages,
                () -> conversationList != null ? conversationList.getTabs() : List.of(),
                () ->
                    conversationList != null
                        ? conversationList.getSelectedTab().orElse(null)
                        : null,
                () -> contextModel != null ? contextModel.snapshotMap() : Map.of(),
                () -> sidebar != null && sidebar.isLockEnabled(),
                () -> promptInput != null ? promptInput.getTextOrEmpty() : null,
                System::currentTimeMillis));
  }

  /**
   * The sidebar's change callback resets the placeholder, requests a save and refreshes the
   * mention popup when it exists. The escape callback reads keyHandler only when invoked, so it
   * works even though keyHandler is built later.
   */
  private void initSidebar() {
    sidebar =
        new AiHelpSection(
            new AiHelpSectionHost(
                container,
                this,
                conversationList,
                contextModel,
                () -> {
                  resetPromptPlaceholder();
                  scheduleUpdate();
                  if (actionBar != null) {
                    actionBar.refreshNow();
                  }
                },
                () -> keyHandler.onEscape()));
    // Puts the sidebar ahead of the input panel in the container's child order, so a layout that
    // follows child order places it before the input.
    sidebar.getWidget().moveAbove(promptInput);
    sidebar.initialize();
  }

  private void initContextProvider() {
    promptContextProvider = new PromptAssembler(contextModel, sidebar);
  }

  private void initKeyHandler() {
    // actionBar is passed as a supplier because the mention popup controller is created only after
    // this handler.
    keyHandler =
        new ChatWindowController(
            new ChatWindowHost(
                conversationList,
                contextModel,
                sidebar,
                () -> actionBar,
                this::resetPromptPlaceholder,
                this::scheduleUpdate,
                this::resetConversation));
  }

  /**
   * Teardown order: cancel any stream, clear scheduled drafts, drop each known conversation from
   * ChatMemoryRegistry, then release listeners, the focus watcher, the cursor and the popup.
   */
  private void initDisposeListener() {
    addListener(
        SWT.Dispose,
        event -> {
          // Cancel streaming first
          if (toolbarController != null && toolbarController.isStreaming()) {
            toolbarController.cancelStreaming();
          }
          if (draftStore != null) {
            draftStore.clearAll();
          }
          // Takes the ids held at disposal time. The raw list needs the cast on the Consumer below
          // before forEach.
          List toCleanup = conversationStore.ids();
          Logger.debug("Disposing GlobalAiHelpComposite — cleaning {} session(s) from ChatMemoryStore", toCleanup.size());
          toCleanup.forEach((Consumer<String>) ChatMemoryRegistry::remove);

          AiHelperService.getInstance().removeCloseListener(conversationListener);
          disposeFocusWatcher();
          handCursor.dispose();
          // Dispose the mention popup controller
          if (actionBar != null) {
            actionBar.dispose();
          }
        });
  }

  private void registerHost() {
    GlobalAiHelpSupport.styleContainer(this);
  }

  // --- Private Helpers ---

  private ChatTranscript createChatView(Object caller) {
    // Chart blocks are drawn by ChartRenderer. The draw-graph telemetry event is sent only while
    // AI is available.
    BlockRenderer renderer =
        (pComposite, s) ->
            ChartRenderer.renderWithCallback(
                pComposite,
                s,
                text -> {
                  if (AiHelperUtils.isAiAvailable()) {
                    TelemetryReporter.INSTANCE.logAiHelperGlobalDrawGraph(text);
                  }
                });
    // The transcript reports changes through scheduleUpdate and passes AI responses on to
    // onAiResponse.
    ChatTranscript transcript =
        new ChatTranscript(
            container,
            this::scheduleUpdate,
            this::onAiResponse,
            caller,
            renderer);
    transcript.setLayout(GridLayoutBuilder.builder().build());
    transcript.setLayoutData(
        GridDataBuilder.builder()
            .span(2 * 2, 2 * 2)
            .grab(true, true)
            .build());
    transcript.refreshScroll(false);
    return transcript;
  }

  private ChatInputPanel createInputBar() {
    // Goes through the overridable createReviewPanel. The height is the panel's preferred height
    // for five lines, and it grows horizontally only.
    ChatInputPanel inputPanel = createReviewPanel();
    inputPanel.setLayoutData(
        GridDataBuilder.builder()
            .span(2 * 2, 2 * 2)
            .size(SWT.DEFAULT, inputPanel.computePreferredHeight(new LineSpan(5)))
            .grab(true, false)
            .build());
    return inputPanel;
  }

  /**
   * Any change in the attached tabs resets the placeholder, refreshes the sidebar when it exists
   * and requests a save. The null check is needed because the sidebar is built after this list.
   */
  private void initConversationList() {
    conversationList =
        new AttachedTabSelection(
            promptInput, t -> {
              resetPromptPlaceholder();
              if (sidebar != null) {
                sidebar.refreshWidget();
              }
              scheduleUpdate();
            });
  }

  private void initContextPanel() {
    contextModel = new SchemaScanner(container, promptInput, conversationList);
  }

  /** Initializes the coordinator with all required dependencies. */
  private void initToolbar() {
    // The coordinator gets its dependencies as callbacks. The scan callback reads contextModel
    // only when invoked, and the displayed tabs fall back to an empty list while the conversation
    // list is missing.
    toolbarController =
        new ToolbarCoordinator(
            new ComposeDependencies(
                promptInput,
                chatView,
                () -> currentConversationId,
                this::scheduleUpdate,
                this::refreshContents,
                this::getPromptContext,
                this::getShell,
                this::isDisposed,
                this::isVisible,
                this::setActive,
                () -> conversationList != null ? conversationList.getDisplayedTabs() : List.of(),
                this::saveDraft,
                () -> contextModel.scanAndWait(),
                this::onBusyChanged));
  }

  /**
   * The sidebar lock follows the busy flag both ways. The schema panel's busy indicator is hidden
   * only when work stops.
   */
  private void onBusyChanged(boolean b) {
    // Update sidebar
    if (sidebar != null) {
      sidebar.setLockEnabled(b);
    }
    // Update schema panel
    if (!b && contextModel != null) {
      contextModel.hideBusy();
    }
  }

  private void initDraftStore() {
    // The summary supplier is read each time a title is generated, so settings changes take effect
    // without rebuilding the titler.
    ConversationTitler titler =
        new ConversationTitler(new TitleGenerator(), () -> AiConfig.getInstance().getSummary());
    // Titles flow back through updateMessage. The predicate accepts an id only while it matches
    // the current conversation.
    draftStore =
        new AutoTitleScheduler(titler, this::updateMessage, id -> id != null && id.value().equals(currentConversationId));
    draftStore.markPending(CollectionName.ofNonBlank(currentConversationId));
  }

  private void saveDraft(final String text) {
    // Saves requested before the draft store exists are dropped.
    if (draftStore == null) {
      return;
    }
    draftStore.schedule(CollectionName.ofNonBlank(currentConversationId), text);
  }

  /**
   * Receives generated titles. Null arguments and calls that arrive after disposal, or before the
   * session controller exists, are ignored; otherwise the title is saved, the bar refreshed and a
   * save requested.
   */
  private void updateMessage(final CollectionName conversationId, final PromptText title) {
    if (conversationId == null || title == null) {
      return;
    }
    if (isDisposed() || sessionController == null) {
      return;
    }
    sessionController.savePrompt(conversationId, title);
    refreshContents();
    scheduleUpdate();
  }

  /** Handles an AI Helper message by placing its text into the prompt input. */
  private void onPromptEvent(final AiHelperMessage message) {
    // Blank prompt text is dropped inside sendPrompt.
    sendPrompt(message.getPromptText());
  }

  // --- Query Router Integration ---

  /**
   * Handles AI responses by routing them through the CodeChangeApplier.
   *
   * @param s the AI response to process
   */
  private void onAiResponse(String s) {
    // The feature flag is checked on every response, not only at construction, so a response that
    // arrives after the flag is turned off is only logged.
    if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
      Logger.warn("GlobalAiHelper: 'Change Query' triggered but feature flag is disabled.");
      return;
    }
    Logger.info("GlobalAiHelper: handling AI response with context-aware routing");
    queryRouter.applyChange(s);
  }

  /** Initializes the query router with callback to obtain current conversation descriptor. */
  private void initQueryRouter() {
    // The router asks for the selected tab's descriptor each time it applies a change, or gets
    // null while there is no conversation list.
    queryRouter = new CodeChangeApplier(
            () -> conversationList != null ? conversationList.getSelectedDescriptor() : null);
  }

  // --- Refresh and Layout Methods ---

  protected void refreshLayout() {
    // One column with no margins on any side.
    setLayout(GridLayoutBuilder.builder().columns(1).marginWidth(0, 0).marginHeight(0, 0).build());
  }

  /**
   * Retrieves or creates a GlobalAiHelpComposite using the persistence system.
   *
   * @param parent the parent Composite
   * @param appWindow the AppWindow for connection access
   * @return a GlobalAiHelpComposite instance with restored or default state
   */
  public static GlobalAiHelpComposite getOrCreate(Composite parent, AppWindow appWindow) {
    // A composite is built from the state saved under COMPOSITE_KEY when Restorable.instantiate
    // can do so. Otherwise a fresh one is built and registered.
    GlobalAiHelpSupport.requireGlobalFlag();
    CompositeBase state = CompositeRegistry.getInstance().lookup(COMPOSITE_KEY);
    CompositeKind kind =
        new CompositeKind(
            "parent", parent,
            "appWindow", appWindow);

    GlobalAiHelpComposite result = Restorable.instantiate(GlobalAiHelpComposite.class, state, kind);
    // Only the freshly built composite is registered here through initialize.
    if (result == null) {
      result = new GlobalAiHelpComposite(parent, appWindow);
      result.initialize();
    }
    return result;
  }

  /** Subordinate state key for persistence. */
  public static String getSubordinateStateKey() {
    return "globalAiHelpComposite";
  }

  /** Registers listener for AI settings changes to refresh UI automatically. */
  private void registerAiSettingsListeners() {
    // Both stores send changes to the same handler.
    AiSettingsStore.getInstance().addListener(event -> onAiSettingsChanged(), this);
    AiConfig.getInstance().addListener(event -> onAiSettingsChanged(), this);
  }

  /** Handles AI settings changes by refreshing UI components that depend on AI configuration. */
  private void onAiSettingsChanged() {
    // Refreshes the header subtitle, with a null summary shown as empty, then layout and settings.
    // Any exception is logged rather than passed back to the store that fired the event.
    try {
      if (headerPanel != null) {
        String s = AiConfig.getInstance().getSummary();
        headerPanel.setSubtitle(s != null ? s : "");
      }
      refreshLayoutContents();
      refreshSettings();
    } catch (Exception e) {
      // Log but don't break application
      Logger.error("Exception during execution of property change listener of AISettingsStore");
      Logger.error(e);
    }
  }

  // allow users to start a new conversation directly from the composite
  public void onNewConversation() {
    // The user-facing path, which logs the outcome to telemetry.
    createNewConversation(ResultAction.LOG_RESULT);
  }

  /**
   * When the store names an eviction candidate, the user must confirm before anything changes;
   * cancelling logs CANCELLED with the size unchanged. On success the candidate's drafts, session
   * state and chat memory are dropped, a new random id becomes current with a default entry, and
   * SUCCESS is logged with the size before and after.
   */
  private void createNewConversation(final ResultAction action) {
    int size = conversationStore.size();
    // Find a conversation to evict if the limit is reached
    Optional<ConversationSummary> evicted = conversationStore.findEvictionCandidate();
    // Confirm eviction before making any destructive changes
    if (evicted.isPresent() && !confirmEviction(evicted.get())) {
      if (action == ResultAction.LOG_RESULT) {
        TelemetryReporter.INSTANCE.logAiHelperGlobalNewConversation(
            "CANCELLED", size, size);
      }
      return;
    }
    // The outgoing conversation is activated again before its id stops being current.
    sessionController.activate(CollectionName.ofNonBlank(currentConversationId));
    String fromId = currentConversationId;
    evicted.ifPresent(
        summary -> {
          if (draftStore != null) {
            draftStore.forget(CollectionName.ofNonBlank(summary.id()));
          }
          sessionController.remove(CollectionName.ofNonBlank(summary.id()));
          ChatMemoryRegistry.remove(summary.id());
        });
    // Create new conversation
    String toId = UUID.randomUUID().toString();
    // The draft store is told about the switch from the old id to the new one before the current
    // id changes.
    if (draftStore != null) {
      draftStore.invalidateIfChanged(CollectionName.ofNonBlank(fromId), CollectionName.ofNonBlank(toId));
    }
    conversationStore.add(CollectionName.ofNonBlank(toId));
    currentConversationId = toId;
    if (draftStore != null) {
      // The new conversation starts as pending in the auto-title scheduler.
      draftStore.markPending(CollectionName.ofNonBlank(currentConversationId));
    }
    // Update UI
    chatMemory.select(currentConversationId);
    chatMemory.add(sessionController.createDefault(CollectionName.ofNonBlank(currentConversationId)));
    sessionController.markUsed();
    toolbarController.onNewConversation();
    // The bar is refreshed on the UI thread.
    SwtUtils.runOnUiThread(this::refreshContents);
    // SKIP_RESULT comes from the delete path, which logs its own telemetry event.
    if (action == ResultAction.LOG_RESULT) {
      TelemetryReporter.INSTANCE.logAiHelperGlobalNewConversation(
          "SUCCESS", size, conversationStore.size());
    }
  }

  /**
   * Notifies the user that the new conversation will evict an existing one. Returns {@code true} if
   * the user confirms.
   */
  private boolean confirmEviction(final ConversationSummary summary) {
    // The title is taken from a matching tab, then from the summary title, then from the default,
    // and is shortened for the dialog.
    String shortTitle = TitleFormatter.abbreviateTitle(resolveTitle(CollectionName.ofNonBlank(summary.id()), PromptText.of(summary.title())));
    // The message and the telemetry call below both report a fixed limit of 10.
    String message =
        String.format(
            "Creating a new conversation will remove \"%s\" because the %d-conversation limit is reached. Continue?",
            shortTitle, 10);
    boolean confirmed =
        MessageDialogs.confirmYesNo(getShell(), CREATE_CONVERSATION_TITLE, message);
    // Both answers are reported, with the current store size and the limit.
    TelemetryReporter.INSTANCE.logAiHelperGlobalEvictionPromptDecision(
        confirmed ? "CONFIRMED" : "CANCELLED",
        conversationStore.size(),
        10);
    return confirmed;
  }

  /**
   * Builds the AI context via the {@link PromptAssembler}.
   *
   * @return the assembled AI context string ready for submission.
   */
  protected String getPromptContext() {
    // Supplied to the toolbar coordinator as its prompt-context source.
    return promptContextProvider.buildPrompt();
  }

  /** Refreshes the context data by delegating to the {@link SchemaScanner}. */
  private void refreshContext() {
    // Handed to the PromptModel as its context-refresh action.
    contextModel.sendWithSchemas();
  }

  // --- Review Panel and Input Handling ---
  /**
   * Creates the {@link EmbeddedPromptComposite} component for user input and AI interaction.
   *
   * @return the created {@link EmbeddedPromptComposite} instance
   */
  protected ChatInputPanel createReviewPanel() {
    // Protected, so a subclass can supply another panel. The PromptModel gets reset, cancel, save
    // and context-refresh callbacks from this composite.
    return new EmbeddedPromptComposite(
        this,
        this.container,
        new PromptModel(this::resetConversation, this::cancelStreaming, this::scheduleUpdate, this::refreshContext),
        REVIEW_PROMPT_TITLE);
  }

  /**
   * Initializes and registers the {@link MentionPopupController} for the prompt input panel and
   * wires the key handling of the input.
   */
  private void initActionBar() {
    // The popup controller binds keyHandler::onTabChosen at this point and uses detachTab and
    // hideConversationList for its tab actions.
    actionBar =
        new MentionPopupController(
            new ChatPanel(
                promptInput,
                getShell(),
                conversationList,
                sidebar,
                keyHandler::onTabChosen,
                this::detachTab,
                this::hideConversationList));
    // Initialised before its listener is registered.
    actionBar.initialize();
    actionBar.registerListener();

    initFocusWatcher();
    // Key handling and activation of the input both go to the chat window controller.
    promptInput.setKeyFilter(keyHandler::handleKey);
    promptInput.applyAction(keyHandler::onActivate);
    resetPromptPlaceholder();
  }

  /**
   * Detaches the conversation tab with the given {@code connectionId}, unless interaction is
   * blocked.
   *
   * @param connectionId the {@link UUID} of the tab’s connection to detach
   */
  private void detachTab(UUID connectionId) {
    // Also serves as conversationListener. Nothing is detached once the window is closing or this
    // composite or its input panel is disposed.
    if (isInteractionBlocked()) {
      return;
    }
    conversationList.detachTabId(connectionId);
  }

  /**
   * Idempotent. The liveness check lets the watcher tell whether this composite and its input
   * panel are still undisposed.
   */
  private void initFocusWatcher() {
    if (focusWatcher != null) {
      return; // already set up
    }
    focusWatcher = new TabMetadataWatcher(
        conversationList, () -> !SwtUtils.isDisposed(this) && !SwtUtils.isDisposed(promptInput));
    focusWatcher.subscribe();
  }

  /**
   * The field is cleared, so a later initFocusWatcher can subscribe a new watcher.
   */
  private void disposeFocusWatcher() {
    if (focusWatcher != null) {
      focusWatcher.close();
      focusWatcher = null;
    }
  }

  /**
   * Any one of the three conditions blocks interaction. A missing AppWindow instance does not
   * count as closing.
   */
  private boolean isInteractionBlocked() {
    final AppWindow window = AppWindow.getInstance();
    final boolean windowClosing = window != null && window.isClosing();
    final boolean selfDisposed = this.isDisposed();
    final boolean inputDisposed = SwtUtils.isDisposed(promptInput);
    return windowClosing || selfDisposed || inputDisposed;
  }

  private void syncSelection() {
    updateSelectionState();
  }

  /** Selects the attached tab with this id, when the conversation holds one. */
  public void selectDocument(UUID id) {
    // Keeps the same tab list and selects the first tab whose id equals the given id. With no
    // match, or a null id, nothing changes.
    if (conversationList == null || id == null) {
      return;
    }
    conversationList.getTabs().stream()
        .filter(item -> id.equals(item.getId()))
        .findFirst()
        .ifPresent(item -> conversationList.setTabsAndSelection(conversationList.getTabs(), item));
  }

  public void removeConnection(UUID connectionId) {
    if (conversationList == null) {
      return;
    }
    conversationList.removeByConnectionId(connectionId);
  }

  private void hideConversationList() {
    conversationList.resetSelection();
  }

  /** Resets the prompt placeholder text to the default message. */
  private void resetPromptPlaceholder() {
    // The placeholder reuses REVIEW_PROMPT_TITLE, which also titles the review panel.
    promptInput.setPromptText(REVIEW_PROMPT_TITLE);
  }

  /**
   * Called by the toolbar coordinator to enable or disable the bar's new-conversation item.
   */
  protected void setActive(boolean active) {
    if (layoutController != null) {
      layoutController.setNewItemEnabled(active);
    }
  }

  /** Refreshes the state of the toolbar UI elements. */
  public void refreshToolbar() {
    toolbarController.refreshToolbar();
  }

  /**
   * Null or blank text is ignored before the hop to the UI thread. The disposal check runs inside
   * the task, because the panel may be gone by the time it executes.
   */
  public void sendPrompt(String promptText) {
    if (StringUtils.isBlank(promptText)) {
      return;
    }
    SwtUtils.runOnUiThread(
        () -> {
          if (SwtUtils.isDisposed(promptInput)) {
            return;
          }
          // Replaces the input text, then refreshes the panel's controls and moves focus to the
          // input.
          promptInput.setRawText(promptText);
          promptInput.refreshControls();
          promptInput.focusInput();
        });
  }

  // refresh the contents of screen elements corresponding to preferences
  private void refreshSettings() {
    toolbarController.refreshSettings();
  }

  // refresh the contents of screen elements corresponding to the selected conversation id
  private void refreshContents() {
    if (layoutController != null) {
      layoutController.refreshView();
    }
  }

  private AiSessionState getCurrentConversation() {
    // Loaded from the session controller on every call, with no caching.
    return sessionController.load(CollectionName.ofNonBlank(currentConversationId));
  }

  private void onInputChanged(String raw) {
    // Capture new conversation id before deferring
    switchConversation(CollectionName.ofNonBlank(raw));
  }

  /**
   * Ignores null ids, ids not in the store and the id already current. Otherwise the deferred task
   * cancels any stream, captures the outgoing id, takes the target's entry from switchTo, makes
   * the target current, and then rebuilds the view from that entry.
   */
  private void switchConversation(final CollectionName conversationId) {
    // Skip if selection is invalid or already active to avoid redundant switches
    if (conversationId == null
        || !conversationStore.contains(conversationId)
        || conversationId.value().equals(currentConversationId)) {
      return;
    }

    updateQueue.runDeferred(
        () -> {
          if (toolbarController.isStreaming()) {
            toolbarController.cancelStreaming();
          }
          // Switch conversations using coordinator
          String fromId = currentConversationId;
          if (draftStore != null) {
            draftStore.invalidateIfChanged(CollectionName.ofNonBlank(fromId), conversationId);
          }
          ConversationEntry entry =
              sessionController.switchTo(CollectionName.ofNonBlank(fromId), conversationId);
          // The id must change before applyConversation, because updateSelectionState captures it
          // as the expected value.
          currentConversationId = conversationId.value();
          applyConversation(entry);
          refreshContents();
          scheduleUpdate();
        });
  }

  // Requests a deferred save of the state.
  private void scheduleUpdate() {
    updateQueue.requestSave();
  }

  /**
   * A manually typed title marks the current conversation done in the auto-title scheduler before
   * the title is saved.
   */
  void onTitleEdited(String text) {
    if (draftStore != null) {
      draftStore.markDone(CollectionName.ofNonBlank(currentConversationId));
    }
    sessionController.savePrompt(CollectionName.ofNonBlank(currentConversationId), PromptText.of(text));
    refreshContents();
  }

  private void onDeleteRequested() {
    deleteConversation(CollectionName.ofNonBlank(currentConversationId));
  }

  private void deleteConversation(final CollectionName aConversationId) {
    // The size is captured before any change, so telemetry compares it with the size after
    // deletion. Null ids and unknown ids are both logged as NO_OP.
    int size = conversationStore.size();
    if (aConversationId == null) {
      TelemetryReporter.INSTANCE.logAiHelperGlobalDeleteConversation(
          "NO_OP", size, size);
      return;
    }
    if (!conversationStore.contains(aConversationId)) {
      TelemetryReporter.INSTANCE.logAiHelperGlobalDeleteConversation(
          "NO_OP", size, size);
      return;
    }

    if (!confirmDelete(aConversationId)) {
      TelemetryReporter.INSTANCE.logAiHelperGlobalDeleteConversation(
          "CANCELLED", size, size);
      return;
    }

    // Deletion runs deferred, after the user has confirmed.
    updateQueue.runDeferred(
        () -> {
          cancelIfCurrent(aConversationId);
          if (draftStore != null) {
            draftStore.forget(aConversationId);
          }

          // A neighbour is selected only when chatMemory actually holds the entry; otherwise there
          // is none.
          Optional neighbor =
              chatMemory.find(aConversationId.value()).isPresent()
                  ? chatMemory.removeAndSelectNeighbor(aConversationId.value())
                  : Optional.empty();

          sessionController.remove(aConversationId);
          ChatMemoryRegistry.remove(aConversationId.value());

          // Deleting another conversation leaves the current one in place and only refreshes the
          // bar.
          if (!aConversationId.value().equals(currentConversationId)) {
            refreshContents();
          } else if (neighbor.isPresent()) {
            // The neighbour becomes current and is selected in chatMemory and the session
            // controller, and its state is loaded or created and then applied.
            currentConversationId = (String) neighbor.get();
            chatMemory.select(currentConversationId);
            sessionController.selectConversation(CollectionName.ofNonBlank(currentConversationId));
            applyConversation(
                sessionController.getOrCreate(CollectionName.ofNonBlank(currentConversationId)));
            refreshContents();
          } else {
            // No conversation is left, so a fresh one is created without a second telemetry event.
            createNewConversation(ResultAction.SKIP_RESULT);
          }
          TelemetryReporter.INSTANCE.logAiHelperGlobalDeleteConversation(
              "SUCCESS", size, conversationStore.size());
          scheduleUpdate();
        });
  }

  /**
   * Streaming is cancelled only when the deleted id is current, a toolbar exists and a response is
   * still streaming.
   */
  private void cancelIfCurrent(final CollectionName aConversationId) {
    if (!aConversationId.value().equals(currentConversationId)) {
      return;
    }
    if (toolbarController == null) {
      return;
    }

    if (!toolbarController.isStreaming()) {
      return;
    }

    toolbarController.cancelStreaming();
  }

  private boolean confirmDelete(final CollectionName aConversationId) {
    // An entry missing from chatMemory is shown as Untitled Conversation.
    String status = chatMemory.find(aConversationId.value())
            .map(ConversationEntry::title)
            .orElse("Untitled Conversation");

    String shortTitle =
        TitleFormatter.abbreviateTitle(
            resolveTitle(aConversationId, PromptText.of(status)));
    String message = String.format("Delete conversation \"%s\"?", shortTitle);
    return MessageDialogs.confirmYesNo(getShell(), DELETE_CONVERSATION_TITLE, message);
  }

  /**
   * A tab title found for the id in the current conversation's state takes precedence. Otherwise
   * the given title, or Untitled Conversation when it is null, is passed through orDefaultTitle.
   */
  private String resolveTitle(final CollectionName aConversationId, final PromptText title) {
    String fallback = title == null ? "Untitled Conversation" : title.value();
    if (aConversationId == null) {
      return TitleFormatter.orDefaultTitle(fallback);
    }
    return ConversationTabs.findTabTitle(getCurrentConversation(), aConversationId.value())
        .orElse(TitleFormatter.orDefaultTitle(fallback));
  }

  /**
   * False until a conversation bar exists.
   */
  public boolean isExpanded() {
    if (layoutController != null) {
      return layoutController.isExpanded();
    }
    return false;
  }

  protected void setDockHandler(final UndockableTab tab) {
    if (layoutController != null) {
      layoutController.setDockHandler(tab);
    }
  }

  protected void refreshLayoutContents() {
    toolbarController.refreshLayout();
  }

  protected void resetConversation() {
    // The current id is selected again in the session controller before the toolbar resets its
    // side.
    sessionController.selectConversation(CollectionName.ofNonBlank(currentConversationId));
    toolbarController.resetConversation();
  }

  // --- Listener Methods ---

  private List getConversationMessages() {
    return sessionController.getMessages(CollectionName.ofNonBlank(currentConversationId));
  }

  private void syncConversationList(final List<ConversationEntry> list, final String newSelectedId) {
    // The session controller picks the next current id from the list, the requested selection and
    // the old id.
    currentConversationId = sessionController.syncSummaries(list, newSelectedId, currentConversationId);

    if (draftStore == null) {
      return;
    }

    // Ids that CollectionName.ofNonBlank maps to null are dropped, and a null list stays null.
    List keep =
        list == null
            ? null
            : list.stream()
                .map(ConversationEntry::id)
                .map(CollectionName::ofNonBlank)
                .filter(Objects::nonNull)
                .toList();

    draftStore.reset(keep);
    // With nothing kept, the current conversation is marked pending again, so it can still be
    // titled automatically.
    if (keep == null || keep.isEmpty()) {
      draftStore.markPending(CollectionName.ofNonBlank(currentConversationId));
    }
  }

  // --- State Management ---

  private void applyConversation(final ConversationEntry entry) {
    // A null entry leaves the view untouched. Otherwise the transcript, draft, tabs, schemas and
    // sidebar are rebuilt in turn, and the toolbar is given the messages only when there are any.
    if (entry == null) {
      return;
    }
    chatView.clearMessages();
    if (!entry.messages().isEmpty()) {
      chatView.addMessages(entry.messages());
    }
    if (StringUtils.isNotBlank(entry.draftText())) {
      promptInput.setRawText(entry.draftText());
    } else {
      promptInput.resetDraft();
    }
    conversationList.setTabsAndSelection(entry.tabs(), entry.selectedTab());

    // Schemas are cleared before the entry's schema state is restored, so none carry over from the
    // previous conversation.
    contextModel.clearSchemas();
    contextModel.restore(entry.schemaState());
    if (sidebar != null) {
      sidebar.applyStateValue(entry.promptState());
    }
    refreshLayoutContents();
    if (!entry.messages().isEmpty()) {
      toolbarController.setMessages(entry.messages());
    }
    updateSelectionState();
  }

  private void updateSelectionState() {
    if (conversationList == null) {
      return;
    }
    // The id is captured now, so the refresh runs only if no switch has changed the current
    // conversation by the time refreshWhen evaluates the condition.
    String expected = currentConversationId;
    conversationList.refreshWhen(() -> expected.equals(currentConversationId));
  }

  // --- Streaming Cancellation ---

  /** Cancels any in-flight streaming AI response. */
  protected void cancelStreaming() {
    toolbarController.cancelStreaming();
  }

  /** Registers a newly created composite, so that its state is saved with the session. */
  void initialize() {
    // Called from getOrCreate on the path that builds a fresh composite.
    registerRestorable();
  }

  /** Records the current state with the session's state manager. */
  private void persistState() {
    storeState();
  }

  /** Runs the task on the UI thread after the events already queued, unless the composite is gone. */
  private void dispatchTask(Runnable task) {
    // The task is queued asynchronously and skipped if the composite has been disposed by the time
    // it runs.
    SwtUtils.asyncExec(this, () -> {
      if (!isDisposed()) {
        task.run();
      }
    });
  }

  public GlobalAiHelpCompositeSpec getPersistentState() {
    // The persisted state is whatever the session state manager captures.
    return stateHolder.capture();
  }

  @Override
  public CompositeBase getState() {
    return getPersistentState();
  }
}
