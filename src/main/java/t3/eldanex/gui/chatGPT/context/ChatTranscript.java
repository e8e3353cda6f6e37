/*
 * Provides an SWT chat transcript for the AI Helper: a StackLayout container shows either a
 * scrollable message list or one of three status panels (disabled, missing API key, chat hint),
 * chosen from the AI configuration and whether messages exist. Messages enter through addMessage
 * or addMessages and are rendered as right-aligned user bubbles or assistant rows, with markdown
 * rendering only when isAiHelperEnabled holds. While an answer is produced, setGenerating,
 * startStep and the streaming methods (startStream, updateStream, endStream) maintain a steps area
 * of spinner rows and completed-step labels below the streamed text. Every message composite is
 * registered as a bubble whose width hint follows the viewport, recomputed through a debounced
 * relayout on resize or when an ancestor is shown. refreshScroll recomputes the content size after
 * each change and either jumps to the end or keeps the proportional scroll position.
 */
package t3.eldanex.gui.chatGPT.context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.query.AggregationEditor;
import eldanex.gui.chatGPT.AiHelperUtils;
import eldanex.gui.chatGPT.ModelSettings;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.eldanex.gui.chatGPT.response.rendering.BlockRenderer;
import t3.eldanex.gui.chatGPT.response.rendering.ChartRenderer;
import t3.eldanex.gui.chatGPT.response.rendering.MarkdownRenderer;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.settings.ai.AiConfig;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.LoadingSpinner;
import t3.utils.gui.SpinnerKind;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledLabel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.logging.TelemetryReporter;

/**
 * Chat transcript view for the AI Helper, with status panels, step progress and streamed responses.
 */
public class ChatTranscript extends Composite {

    // -- Core UI widgets --

    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Its topControl decides what is visible; addMessageItem, startStream, addStyledMessage,
     * refresh and updateTopControl all write it and then lay out the container.
     */
    StackLayout stackLayout = new StackLayout();
    Composite container;                    // StackLayout parent that switches between the scroll view and the status panels
    Composite chatHintPanel;               // Hint shown when AI Helper is ready but there are no messages yet
    Composite apiKeyPanel;                 // Hint shown when enabled but no API key is configured
    Composite disabledPanel;               // Visible when AI Helper is off
    Label statusLabel;                     // Updated with the active provider name
    /**
     * Created after the status panels, so it is not the initial top control; it only comes to the
     * front once content is added.
     */
    ScrolledComposite scrollComposite;
    /**
     * Holds every message, stream and steps composite in creation order; clearMessages disposes
     * all of its children at once.
     */
    Composite contentComposite;
    /**
     * Created fresh by setGenerating(true) at the end of the content and disposed by
     * setGenerating(false); step and stream methods check it for disposal before using it.
     */
    Composite stepsComposite;

    // -- Task execution progress tracking --

    private Composite generatingComposite;
    /**
     * Spinner row of the step currently running; finishStep replaces it with a completed label.
     */
    private Composite runningComposite;
    /**
     * Null when no step is running; finishStep uses this as its signal that there is nothing to
     * record.
     */
    private String currentStepName;
    private long stepStartTime;
    /**
     * Completed step lines such as "✓ run query — 850ms"; they survive disposal of the steps
     * composite and are emptied only by getStepsText or setGenerating(true).
     */
    private final List<String> stepLines = new ArrayList<>();

    Consumer<String> onMessage;

    /**
     * Run after each addMessage and once per addMessages batch.
     */
    Runnable onChange;

    /**
     * Compared against GlobalAiHelpComposite.class and type-checked for the insert tooltip, and
     * passed to telemetry when settings open.
     */
    Object owner;

    /**
     * Renders code blocks found in markdown; the short constructor supplies
     * ChartRenderer::renderChart.
     */
    private final BlockRenderer renderer;

    /**
     * Reassigned by each createDisabledPanel call, so after buildStatusPanels it refers to the
     * item in the last panel built with it, the API key panel.
     */
    private ToolItem modeToolItem;
    private Label chatHintLabel;

    // -- Viewport width tracking --

    private static final int RESIZE_DELAY_MS = 90;
    /**
     * Records the last client width applied to the bubbles and whether a bubble was sized before
     * the viewport had a width.
     */
    private final ThrottleState widthTracker = new ThrottleState();

    /**
     * Kept as one Runnable instance so that repeated Display.timerExec calls reschedule the same
     * pending timer instead of queueing several relayouts, and so the dispose listener can cancel
     * it with a negative delay.
     */
    private final Runnable relayoutTask = this::relayout;

    /**
     * Installed on the whole Display for SWT.Show; it only acts while the tracker is dirty,
     * meaning a bubble was sized with an unknown width and must be resized once the view becomes
     * visible.
     */
    private final Listener displayFilter = event -> {
        // isInsideScrollArea is true when the shown widget is the scroll composite or one of its
        // ancestors, so showing any container of the transcript triggers the relayout.
        if (widthTracker.isDirty() && event.widget instanceof Control && isInsideScrollArea((Control) event.widget)) {
            scheduleRelayout();
        }
    };

    // -- Bubble tracking --

    private final List<Composite> bubbles = new ArrayList<>();

    // -- Streaming state (active only during streaming responses) --

    private Composite streamComposite;
    /**
     * Spinner row reading "Generating response..." created by prepareStream; it lives inside the
     * steps composite and goes away with it.
     */
    private Composite streamProgressComposite;
    /**
     * Null when rich rendering is off, which makes updateStream fall back to plain text.
     */
    private MarkdownRenderer streamRenderer;
    /**
     * Reset to 0 in startStream so the first update is never throttled.
     */
    private long lastStreamUpdate;

    /**
     * Stream updates arriving sooner than this after the last rendered one are dropped, not
     * queued, so callers should pass the full accumulated text each time.
     */
    private static final long STREAM_THROTTLE_MS = 50;

    public ChatTranscript(final Composite parent, final Runnable onChange, final Consumer<String> onMessage,
                          final Object owner) {
        // Uses the chart renderer as the default code-block renderer.
        this(parent, onChange, onMessage, owner, ChartRenderer::renderChart);
    }

    public ChatTranscript(final Composite parent, final Runnable onChange, final Consumer<String> onMessage,
                          final Object owner, final BlockRenderer blockRenderer) {
        // The fields are assigned before buildUi because the widgets and listeners it creates
        // reach back into this instance.
        super(parent, SWT.NONE);
        this.onMessage = onMessage;
        this.owner = owner;
        this.renderer = blockRenderer;
        this.onChange = onChange;
        buildUi(this);
    }

    // ---------------------------------------------------------------------------------------------
    // UI construction
    // ---------------------------------------------------------------------------------------------

    private void buildUi(final Composite parent) {
        // StackLayout on the outer container swaps between the scroll view and the status panels.
        this.stackLayout.marginHeight = 0;
        this.stackLayout.marginWidth = 0;
        this.container = new Composite(parent, SWT.NONE);
        this.container.setLayout(this.stackLayout);
        // Grabs both directions so the stacked panels and the scroll view get the whole transcript
        // area.
        this.container.setLayoutData(GridDataBuilder.cell().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        // Panels are built before choosing the top control because updateTopControl assigns one of
        // them and writes statusLabel.
        buildStatusPanels();
        // At this point only the panels exist, so a panel is always chosen here regardless of
        // messages.
        updateTopControl();
        this.container.layout();

        // Both scroll bars are requested; refreshScroll later makes the content expand to the
        // client width, so horizontal scrolling only appears when content exceeds its minimum
        // size.
        this.scrollComposite = new ScrolledComposite(this.container, SWT.V_SCROLL | SWT.H_SCROLL);
        this.scrollComposite.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        this.contentComposite = new Composite(this.scrollComposite, SWT.NONE);
        this.contentComposite.setLayout(GridLayoutBuilder.layout().spacing(5, 5).build());
        this.contentComposite.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        // Width changes of the viewport drive bubble resizing; the listener only forwards to the
        // debounced path.
        this.scrollComposite.addListener(SWT.Resize, event -> onScrollResized());

        // A display filter outlives this widget unless removed, so the dispose listener below
        // removes it and cancels any pending relayout timer.
        getDisplay().addFilter(SWT.Show, this.displayFilter);
        addDisposeListener(event -> {
            getDisplay().removeFilter(SWT.Show, this.displayFilter);
            getDisplay().timerExec(-1, this.relayoutTask);
        });
    }

    private boolean isInsideScrollArea(final Control control) {
        if (SwtUtils.isDisposed(this.scrollComposite))
            return false;
        // Walks upward from the scroll composite, not from the given control, so the check
        // succeeds for the scroll composite itself and for its ancestors.
        Control c = this.scrollComposite;
        while (c != null) {
            if (c == control) return true;
            c = c.getParent();
        }
        return false;
    }

    private void onScrollResized() {
        if (SwtUtils.isDisposed(this.scrollComposite))
            return;
        // The client width, not the outer bounds, is what bubbles must fit into, since it excludes
        // the scroll bar.
        final int clientWidth = this.scrollComposite.getClientArea().width;
        // The tracker decides from width and visibility whether the bubbles need new hints; the
        // actual work is delayed by scheduleRelayout.
        if (this.widthTracker.shouldRefresh(clientWidth, this.scrollComposite.isVisible()))
            scheduleRelayout();
    }

    private void scheduleRelayout() {
        if (SwtUtils.isDisposed(this))
            return;
        // Each call within RESIZE_DELAY_MS (90 ms) pushes the single pending relayout back, so a
        // drag-resize produces one relayout after it settles.
        getDisplay().timerExec(RESIZE_DELAY_MS, this.relayoutTask);
    }

    private void relayout() {
        // The timer can fire after disposal, because only the dispose listener cancels it and it
        // may already be running.
        if (SwtUtils.isDisposed(this) || SwtUtils.isDisposed(this.scrollComposite))
            return;
        final int clientWidth = this.scrollComposite.getClientArea().width;
        // Re-checked because the width may have changed again, or already been applied, during the
        // delay.
        if (!this.widthTracker.shouldRefresh(clientWidth, this.scrollComposite.isVisible()))
            return;
        // scaleDown derives the bubble width from the client width, bounded by the owner-specific
        // minimum of 30 or 300 pixels.
        applyWidthHint(ThrottleState.scaleDown(clientWidth, bubbleMinWidth()));
        // Passing true keeps the reader at the same relative position while wrapped text changes
        // height.
        refreshScroll(true);
        // Recorded only after the hints are applied, so a failed or skipped pass is retried on the
        // next event.
        this.widthTracker.markCurrent(clientWidth);
    }

    private void applyWidthHint(final int hint) {
        for (final Composite bubble : this.bubbles) {
            // Disposed bubbles are normally removed by their dispose listener; this guard covers a
            // bubble disposed while the loop runs.
            if (!bubble.isDisposed())
                setWidthHint(bubble, hint);
        }
    }

    private static void setWidthHint(final Composite bubble, final int hint) {
        final Object ld = bubble.getLayoutData();
        // Bubbles with a layout other than GridData are silently left alone.
        if (!(ld instanceof GridData))
            return;
        final GridData gd = (GridData) ld;
        // Writing only on change avoids dirtying layout data that already holds the hint.
        if (gd.widthHint != hint)
            gd.widthHint = hint;
    }

    private void trackBubble(final Composite bubble) {
        // Assistant text rows can call this several times for the same parent composite; the check
        // keeps one entry and one dispose listener per bubble.
        if (this.bubbles.contains(bubble))
            return;
        this.bubbles.add(bubble);
        // Removing on dispose keeps the list from holding disposed widgets after clearMessages or
        // stream disposal.
        bubble.addDisposeListener(event -> this.bubbles.remove(bubble));
        if (SwtUtils.isDisposed(this.scrollComposite))
            return;
        final int clientWidth = this.scrollComposite.getClientArea().width;
        // A zero width means no layout pass has happened yet; the bubble then keeps whatever hint
        // it was created with until the next relayout.
        if (clientWidth > 0)
            setWidthHint(bubble, ThrottleState.scaleDown(clientWidth, bubbleMinWidth()));
    }

    // ---------------------------------------------------------------------------------------------
    // Status panels
    // ---------------------------------------------------------------------------------------------

    private Composite createSection(final Composite container) {
        final Composite section = new Composite(container, SWT.NONE);
        // Each section centres its content; the same builder is used for all three status panels.
        section.setLayout(GridLayoutBuilder.layout().margins(-1, 5).build());
        section.setLayoutData(
                GridDataBuilder.fill().align(SWT.CENTER, SWT.CENTER).grab(true, true).build());
        return section;
    }

    private void buildStatusPanels() {
        this.disabledPanel = createSection(this.container);
        // The link opens the AI Helper preferences in all panels built by createDisabledPanel.
        createDisabledPanel(this.disabledPanel, "AI Helper is disabled", "<a>Enable AI Helper</a>");

        this.apiKeyPanel = createSection(this.container);
        // The provider name is read once here; updateTopControl rewrites the label text when the
        // API key panel is chosen again.
        final String providerName = AiConfig.getInstance().getActiveProvider().getProviderName();
        createDisabledPanel(this.apiKeyPanel, formatNoKeyMessage(providerName), "<a>Add API Key</a>");

        this.chatHintPanel = createSection(this.container);
        createChatHint(this.chatHintPanel);
    }

    private void createDisabledPanel(final Composite panel, final String status, final String link) {
        final ToolBar toolbar = createToolBar(panel);

        this.modeToolItem = new ToolItem(toolbar, SWT.PUSH);
        // The icon reflects the configured enabled flag at build time; refresh updates it later.
        this.modeToolItem.setImage(AiConfig.getInstance().isEnabled()
                ? IconRegistry.getImage(IconKey.AiHelper)
                : IconRegistry.getImage(IconKey.AiHelperDisabled));

        // Reassigned per panel; the last assignment belongs to the API key panel, which is the
        // label updateTopControl rewrites.
        this.statusLabel = new Label(panel, SWT.CENTER);
        this.statusLabel.setLayoutData(
                GridDataBuilder.cell().grab(true, false).align(SWT.CENTER, SWT.CENTER).build());
        this.statusLabel.setText(status);

        final Link enableLink = new Link(panel, SWT.NONE);
        enableLink.setLayoutData(GridDataBuilder.cell().align(SWT.CENTER, SWT.BEGINNING).grab(true, true).build());
        enableLink.setEnabled(true);
        enableLink.setText(link);
        // OpenSettingsListener receives this transcript, which provides openSettings for it.
        enableLink.addSelectionListener(new OpenSettingsListener(this));
    }

    private void createChatHint(final Composite panel) {
        final ToolBar toolbar = createToolBar(panel);
        new ToolItem(toolbar, SWT.PUSH).setImage(IconRegistry.getImage(IconKey.AiHelperChat));

        this.chatHintLabel = new Label(panel, SWT.CENTER);
        this.chatHintLabel.setLayoutData(
                GridDataBuilder.cell().grab(true, true).align(SWT.CENTER, SWT.BEGINNING).build());
        // Same text that setChatHintGlobal(false) restores.
        this.chatHintLabel.setText("Build your query by chatting \nwith the AI Helper");
    }

    private ToolBar createToolBar(final Composite panel) {
        // The toolbar comes from ToolBarFinder.PLAIN applied to the panel and is cast because
        // findIn returns a more general type.
        final ToolBar toolbar = (ToolBar) ToolBarFinder.PLAIN.findIn(panel);
        toolbar.setLayoutData(
                GridDataBuilder.cell().align(SWT.CENTER, SWT.END).grab(true, true).build());
        return toolbar;
    }

    // ---------------------------------------------------------------------------------------------
    // Generating / step handling
    // ---------------------------------------------------------------------------------------------

    public void setGenerating(final boolean generating) {
        if (generating) {
            // Starting a new generation discards step lines that were never collected through
            // getStepsText.
            this.stepLines.clear();
            this.currentStepName = null;
            // Added after all existing children, so the progress rows appear below the last
            // message.
            this.stepsComposite = new Composite(this.contentComposite, SWT.NONE);
            this.stepsComposite.setLayout(GridLayoutBuilder.layout().build());
            this.stepsComposite.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());

            // This placeholder row is replaced as soon as the first step or stream starts.
            this.generatingComposite = createProgressRow("Generating your query...");
        } else {
            // Records the still-running step, if any, before its composite is disposed, so its
            // line still reaches stepLines.
            finishStep();
            // Disposing the steps composite also disposes the progress rows inside it, so the
            // three references are only cleared, not disposed individually.
            if (!SwtUtils.isDisposed(this.stepsComposite))
                this.stepsComposite.dispose();
            this.generatingComposite = null;
            this.runningComposite = null;
            this.streamProgressComposite = null;
        }
        // false scrolls to the end so the latest state is visible.
        refreshScroll(false);
    }

    public void startStep(final String toolName, final String arguments) {
        // Steps reported outside a setGenerating(true) phase are ignored.
        if (SwtUtils.isDisposed(this.stepsComposite))
            return;

        if (!SwtUtils.isDisposed(this.generatingComposite)) {
            this.generatingComposite.dispose();
            this.generatingComposite = null;
        }

        // Closing the previous step first means each step's duration runs until the next step,
        // stream or end of generation.
        finishStep();

        // For example, toolName "run_query" with arguments {"collection":"orders"} yields "run
        // query (collection: orders)" as the step name.
        final String baseName = toolName.replace('_', ' ');
        String argsSummary = summarizeArgs(arguments);
        this.currentStepName = argsSummary.isEmpty() ? baseName : baseName + " (" + argsSummary + ")";
        this.runningComposite = createProgressRow("Running " + this.currentStepName + "...");
        // Wall-clock start time; finishStep subtracts it to get the duration.
        this.stepStartTime = System.currentTimeMillis();
        // The new row has to be laid out inside the steps composite before refreshScroll measures
        // the content height.
        this.stepsComposite.layout(true);
        refreshScroll(false);
    }

    public String getStepsText() {
        // Returns null, not an empty string, when no steps were recorded.
        if (this.stepLines.isEmpty())
            return null;
        // The bold markdown header is only used when messages render as markdown; plain
        // transcripts get an unformatted header.
        final String header = isAiHelperEnabled() ? "**Steps**\n\n" : "Steps\n\n";
        final String text = header + String.join("\n", this.stepLines);
        // Reading the text consumes it, so a second call without new steps returns null.
        this.stepLines.clear();
        return text;
    }

    private void finishStep() {
        if (null == this.currentStepName) {
            // No running step means nothing to record, which makes repeated calls harmless.
            return;
        }
        final long duration = System.currentTimeMillis() - this.stepStartTime;
        // Builds a line such as "✓ run query (limit: 10) — 1.2s" using a check mark and an em
        // dash.
        final String line = "\u2713 " + this.currentStepName + " \u2014 " + formatDuration(duration);
        this.stepLines.add(line);

        // The spinner row is removed before the completed label is added, so the label takes its
        // place at the end of the steps area.
        if (!SwtUtils.isDisposed(this.runningComposite)) {
            this.runningComposite.dispose();
            this.runningComposite = null;
        }
        if (!SwtUtils.isDisposed(this.stepsComposite)) {
            final Label completedLabel = new Label(this.stepsComposite, SWT.NONE);
            completedLabel.setText(line);
            // Dimmed with an alpha of 100 to match the progress rows.
            completedLabel.setForeground(ColorUtils.withAlpha(this.stepsComposite.getForeground(), 100));
            completedLabel.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        }

        this.currentStepName = null;
    }

    private Composite createProgressRow(final String labelText) {
        // The row is always created inside the steps composite, so callers must ensure it exists
        // and is not disposed.
        final Composite row = new Composite(this.stepsComposite, SWT.NONE);
        // Two columns: the spinner on the left, the label on the right.
        row.setLayout(GridLayoutBuilder.layout().columns(2).build());
        row.setLayoutData(GridDataBuilder.fill().grab(true, false).build());

        final LoadingSpinner spinner = LoadingSpinner.create(row, SWT.NONE, SpinnerKind.Spinner16x16);
        spinner.start();

        final Label label = new Label(row, SWT.NONE);
        label.setText(labelText);
        final Color subtleColor = ColorUtils.withAlpha(this.stepsComposite.getForeground(), 100);
        spinner.setForeground(subtleColor);
        label.setForeground(subtleColor);
        return row;
    }

    private static String formatDuration(long ms) {
        // For example, 850 yields "850ms" and 1234 yields "1.2s"; the decimal separator follows
        // the default locale.
        if (ms < 1000)
            return ms + "ms";
        return String.format("%.1fs", ms / 1000.0);
    }

    private static String summarizeArgs(String arguments) {
        // Empty or missing arguments produce no summary, so the step name has no parentheses.
        if (null == arguments || arguments.isBlank())
            return "";
        try {
            // getAsJsonObject throws when the arguments are valid JSON but not an object; the
            // catch below turns that into an empty summary.
            final JsonObject json = JsonParser.parseString(arguments).getAsJsonObject();
            final List<String> parts = new ArrayList<>();
            // Keys keep the order of the JSON object as parsed.
            for (String key : json.keySet()) {
                // The connection identifier is left out of the summary shown to the user.
                if ("connectionId".equals(key))
                    continue;
                final JsonElement val = json.get(key);
                // Only primitives are shown; for
                // {"collection":"orders","filter":{"a":1},"limit":10} the result is "collection:
                // orders, limit: 10".
                if (val.isJsonPrimitive())
                    parts.add(key + ": " + val.getAsString());
            }
            return String.join(", ", parts);
        } catch (Exception e) {
            // Any parse failure just drops the summary; the step still runs and is reported under
            // its base name.
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Public API: messages
    // ---------------------------------------------------------------------------------------------

    public void addMessages(final List<ChatMessage> messages) {
        // Each message is rendered without its own scroll refresh; the batch is finished once
        // below.
        for (final ChatMessage message : messages) {
            addMessageItem(message);
        }
        // false jumps to the end, so the newest message in the batch is visible.
        refreshScroll(false);
        this.onChange.run();
        layout(true, true);
    }

    private void addMessageItem(final ChatMessage message) {
        // Once the container is disposed, messages are not recorded either, keeping the list in
        // step with what was rendered.
        if (SwtUtils.isDisposed(this.container))
            return;
        // Recorded before rendering, so getMessages and refresh see the message even if the status
        // panel stays on top.
        this.messages.add(message);
        // Switch to the scroll view once a message arrives while the AI Helper is available.
        if (this.stackLayout.topControl != this.scrollComposite &&
                AiHelperUtils.isAiAvailable()) {
            // When the AI is not available, the message is still rendered but the status panel
            // remains in front.
            this.stackLayout.topControl = this.scrollComposite;
            this.container.layout();
        }
        if (message.isUser())
            addUserMessage(message);
        else
            addAssistantMessage(message);
    }

    public void addMessage(final ChatMessage message) {
        // Same path as addMessages but with the change callback run before the scroll refresh.
        addMessageItem(message);
        this.onChange.run();
        refreshScroll(false);
        layout(true, true);
    }

    public List<ChatMessage> getMessages() {
        // Returns the live internal list, so changes made by a caller affect what refresh and this
        // class see.
        return this.messages;
    }

    // ---------------------------------------------------------------------------------------------
    // Streaming
    // ---------------------------------------------------------------------------------------------

    public void startStream() {
        // startStream is ignored once the content area is gone and while a previous stream
        // composite is still alive, so it cannot create two streams.
        if (SwtUtils.isDisposed(this.contentComposite))
            return;
        if (!SwtUtils.isDisposed(this.streamComposite))
            return;

        // Unlike addMessageItem, streaming shows the scroll view without checking AI availability.
        if (this.stackLayout.topControl != this.scrollComposite) {
            this.stackLayout.topControl = this.scrollComposite;
            this.container.layout();
        }

        // Ends the running step and puts a "Generating response..." spinner into the steps area
        // before the stream text appears.
        prepareStream();
        this.streamComposite = createStreamComposite();
        // Rich rendering is chosen once per stream; later changes to the permission state do not
        // affect the running stream.
        this.streamRenderer = isAiHelperEnabled() ? createChatView(this.streamComposite) : null;
        this.lastStreamUpdate = 0;
    }

    private void prepareStream() {
        if (!SwtUtils.isDisposed(this.generatingComposite)) {
            // The initial "Generating your query..." row is no longer needed once an answer starts
            // streaming.
            this.generatingComposite.dispose();
            this.generatingComposite = null;
        }

        finishStep();

        // Only one response spinner is created per generation, even if several streams start.
        if (!SwtUtils.isDisposed(this.stepsComposite) && SwtUtils.isDisposed(this.streamProgressComposite)) {
            this.streamProgressComposite = createProgressRow("Generating response...");
            this.stepsComposite.layout(true);
        }
    }

    private Composite createStreamComposite() {
        final Composite composite = new Composite(this.contentComposite, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.layout().margins(0, 0).build());
        final GridData gd = GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build();
        // Same owner-specific minimum width used for all message composites.
        gd.minimumWidth = bubbleMinWidth();
        composite.setLayoutData(gd);
        // Moves the stream text above the steps area, so progress rows stay at the bottom while
        // text grows.
        if (!SwtUtils.isDisposed(this.stepsComposite))
            composite.moveAbove(this.stepsComposite);
        // Registered as a bubble so viewport resizes also resize the streamed text.
        trackBubble(composite);
        return composite;
    }

    private MarkdownRenderer createChatView(final Composite target) {
        return MarkdownRenderer.builder(target)
                .withHeadingRenderer((parent, text) -> {
                    // Headings in the streamed markdown are rendered as plain styled text, without
                    // the toolbars that full messages get.
                    final StyledText headerText = createStreamText(parent);
                    headerText.setText(text);
                })
                .withBlockRenderer((parent, code) -> {
                    // A block renderer failure is swallowed so that partial or malformed blocks in
                    // an incomplete stream do not stop the rest from rendering.
                    try {
                        this.renderer.render(parent, code);
                    } catch (Exception e) {
                        // Avoid breaking rendering because one block failed.
                    }
                })
                .withTextFactory((parent, text) -> createStreamText(parent))
                .build();
    }

    public void updateStream(final String text) {
        // Updates after endStream or before startStream have no target and are ignored.
        if (SwtUtils.isDisposed(this.streamComposite))
            return;
        final long now = System.currentTimeMillis();
        // With a 50 ms throttle, an update at 1020 after one rendered at 1000 is dropped; an
        // update at 1060 is rendered.
        if (now - this.lastStreamUpdate < STREAM_THROTTLE_MS)
            return;
        this.lastStreamUpdate = now;

        if (this.streamRenderer != null) {
            // The renderer receives the whole text and updates the composite incrementally.
            this.streamRenderer.updateIncremental(this.streamComposite, text);
        } else {
            // Fallback: plain-text rendering when AI Helper is disabled.
            for (final Control child : this.streamComposite.getChildren())
                child.dispose();
            // The plain fallback rebuilds a single StyledText each time, since it has no
            // incremental state.
            final StyledText st = createStreamText(this.streamComposite);
            st.setText(text);
        }
        // Deep layout is needed because wrapped text height changes with every update.
        this.streamComposite.layout(true, true);
        // false keeps the view pinned to the end as text grows.
        refreshScroll(false);
    }

    public void endStream() {
        // The renderer is released before its target composite is disposed.
        disposeStreamRenderer();
        // The streamed widgets are removed entirely; a final answer has to be added separately to
        // stay in the transcript.
        if (!SwtUtils.isDisposed(this.streamComposite))
            this.streamComposite.dispose();
        this.streamComposite = null;
    }

    private void disposeStreamRenderer() {
        if (this.streamRenderer != null) {
            this.streamRenderer.dispose();
            this.streamRenderer = null;
        }
    }

    private StyledText createStreamText(final Composite target) {
        final StyledText text = new StyledText(target, SWT.READ_ONLY | SWT.WRAP);
        // Begin-aligned and grabbing width, so text wraps at the bubble width instead of extending
        // it.
        final GridData gd = GridDataBuilder.cell().align(SWT.BEGINNING, SWT.FILL).grab(true, false).build();
        gd.minimumWidth = bubbleMinWidth();
        text.setLayoutData(gd);
        text.setBackground(target.getBackground());
        // Removing the caret keeps the read-only text from showing a blinking cursor.
        text.setCaret(null);
        return text;
    }

    // ---------------------------------------------------------------------------------------------
    // Public API: misc
    // ---------------------------------------------------------------------------------------------

    public void clearMessages() {
        // The list and the widgets are cleared together so refresh sees an empty transcript.
        this.messages.clear();
        if (!SwtUtils.isDisposed(this.contentComposite)) {
            // This also disposes the steps and stream composites if present; their fields keep
            // pointing at disposed widgets, which the disposal checks elsewhere handle.
            for (final Control child : this.contentComposite.getChildren())
                child.dispose();
            this.contentComposite.layout(true, true);
        }
        // With no messages, refresh always hands the view back to one of the status panels.
        refresh();
    }

    /**
     * Adds a styled status message to the transcript.
     */
    public void addStyledMessage(StyledString message) {
        // Styled messages are widgets only; they are not added to the messages list, so refresh
        // with no real messages will show a status panel again.
        Composite msg = new Composite(this.contentComposite, SWT.NONE);
        msg.setLayout(GridLayoutBuilder.layout().columns(2).margins(0,0).build());
        msg.setLayoutData(GridDataBuilder.fill().grab(true, false).align(SWT.FILL, SWT.FILL).build());

        StyledLabel styledLabel = new StyledLabel(msg, SWT.WRAP);
        styledLabel.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.CENTER).grab(true, true).build());
        // Dimmed in the same way as completed step labels.
        styledLabel.setForeground(ColorUtils.withAlpha(msg.getForeground(), 100));
        styledLabel.setStyledText(message);
        // true keeps the current relative position instead of jumping to the end.
        refreshScroll(true);

        if(this.stackLayout.topControl != this.scrollComposite) {
            this.stackLayout.topControl = this.scrollComposite;
            this.container.layout();
        }
    }

    /** Gives the transcript the height it asks for in its layout. */
    public void resize(int height) {
        ((GridData) this.scrollComposite.getLayoutData()).heightHint = height;
        // Deep layout so the new height hint is applied through the whole transcript.
        layout(true, true);
    }

    /**
     * For example, width 200 gives a width hint of 500 and a minimum width of 300, or 200 for the
     * global owner whose bubble minimum is 30.
     */
    public void setPreferredWidth(int width) {
        ((GridData)this.scrollComposite.getLayoutData()).widthHint = Math.max(width, 500);
        ((GridData)this.scrollComposite.getLayoutData()).minimumWidth = Math.max(width, bubbleMinWidth());
    }

    // ---------------------------------------------------------------------------------------------
    // Chat message rendering
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns whether this transcript belongs to the global AI helper.
     */
    private boolean isGlobalOwner() {
        // The owner can be a Class object; this identity check only matches the global helper
        // class itself.
        return this.owner == GlobalAiHelpComposite.class;
    }

    /**
     * Rich (markdown) rendering is used for global users, or for the global owner when the
     * global AI helper feature is enabled and available.
     */
    private boolean isAiHelperEnabled() {
        // Global users always get rich rendering regardless of owner or feature flags.
        if(PermissionChecker.getCurrent().isGlobalUser())
            return true;
        // Everyone else needs all three: the global owner, the feature flag and the AI Helper
        // feature permission.
        return  isGlobalOwner() &&
                FeatureFlag.AI_HELPER_GLOBAL.isEnabled() &&
                PermissionChecker.hasFeature(Feature.AI_HELPER);
    }

    /**
     * Message composites stretch to fill the available width but never go below this minimum.
     */
    private int bubbleMinWidth() {
        // Also used as the lower bound for scaleDown when bubble widths are derived from the
        // viewport.
        return isGlobalOwner() ? 30 : 300;
    }

    private void addUserMessage(final ChatMessage message) {
        // Outer row spanning the full width; it holds the header toolbar above the right-aligned
        // bubble.
        final Composite composite = new Composite(this.contentComposite, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.layout().margins(0, 0).spacing(0, 0).build());
        composite.setLayoutData(
                GridDataBuilder.fill().grab(true, false).span(0, 0).align(SWT.FILL, SWT.FILL).build());

        // The header toolbar is right-aligned so the user's header text sits above the bubble.
        final ToolBar toolBarHeader = (ToolBar) ToolBarFinder.FLAT.findIn(composite);
        toolBarHeader.setLayoutData(GridDataBuilder.cell().grab(true, false).align(SWT.END, SWT.FILL).build());
        toolBarHeader.setBackground(composite.getBackground());
        addHeaderItem(toolBarHeader, message);

        // Size the bubble from the current viewport width
        final int clientWidth = this.scrollComposite.getClientArea().width;
        // Sized from the viewport at creation so long user text wraps immediately rather than
        // after the next resize.
        final int bubbleHint = ThrottleState.scaleDown(clientWidth, bubbleMinWidth());
        // A zero width means the view has not been laid out yet; marking the tracker dirty makes
        // the Show filter schedule a relayout once the view becomes visible.
        if (clientWidth <= 0)
            this.widthTracker.markDirty();
        final Composite bubble = new Composite(composite, SWT.NONE);
        bubble.setLayout(GridLayoutBuilder.layout().build());
        // Not grabbing width keeps the bubble at its hint and aligned to the right.
        bubble.setLayoutData(GridDataBuilder.cell().align(SWT.END, SWT.FILL).grab(false, false).size(bubbleHint, SWT.DEFAULT).build());
        // Registered so later viewport resizes update this bubble's width hint.
        trackBubble(bubble);

        final Composite textComposite = new Composite(bubble, SWT.NONE);
        textComposite.setLayout(GridLayoutBuilder.equalWidth().spacing(10, 10).build());
        textComposite.setLayoutData(
                GridDataBuilder.cell().align(SWT.END, SWT.FILL).grab(true, false).span(0, 2).build());
        // The rounded background is painted by hand because a plain composite background would be
        // rectangular.
        textComposite.addListener(SWT.Paint, event -> paintBubble(event, textComposite));

        final StyledText streamText = new StyledText(textComposite, SWT.READ_ONLY | SWT.WRAP);
        streamText.setLayoutData(GridDataBuilder.cell().align(SWT.END, SWT.FILL).grab(true, false).build());
        streamText.setText(message.getText());
        // The text background matches the painted bubble fill so the text does not show a
        // rectangle on top of it.
        streamText.setBackground(ModelSettings.MESSAGE_BACKGROUND);
        streamText.setEditable(false);
        streamText.setCaret(null);
        streamText.setAlwaysShowScrollBars(false);
    }

    private static void paintBubble(final Event event, final Composite textComposite) {
        final GC gc = event.gc;
        final Rectangle clientArea = textComposite.getClientArea();
        // Nothing is drawn for an empty area, which also avoids negative sizes in the border
        // below.
        if (clientArea.width <= 0 || clientArea.height <= 0)
            return;
        // The event GC is shared with other paint code, so every attribute changed here is
        // restored in the finally block.
        final boolean oldAdvanced = gc.getAdvanced();
        final int oldAntialias = gc.getAntialias();
        final Color oldBackground = gc.getBackground();
        final Color oldForeground = gc.getForeground();
        try {
            gc.setAdvanced(true);
            gc.setAntialias(SWT.ON);
            // In the dark theme the GC keeps its current colours; only the light theme uses the
            // message background and a grey border.
            if (!ThemeSettings.INSTANCE.isDarkTheme())
                gc.setBackground(ModelSettings.MESSAGE_BACKGROUND);
            gc.fillRoundRectangle(0, 0, clientArea.width, clientArea.height, 10, 10);
            if (!ThemeSettings.INSTANCE.isDarkTheme())
                gc.setForeground(textComposite.getDisplay().getSystemColor(SWT.COLOR_GRAY));
            // The outline is one pixel smaller because SWT outlines cover width plus one pixel,
            // which would otherwise be clipped on the right and bottom.
            gc.drawRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 10, 10);
        } finally {
            gc.setAdvanced(oldAdvanced);
            gc.setAntialias(oldAntialias);
            gc.setBackground(oldBackground);
            gc.setForeground(oldForeground);
        }
    }

    private void addAssistantMessage(final ChatMessage message) {
        if (isAiHelperEnabled()) {
            // Rich mode renders the markdown into its own container, which can hold several rows,
            // text segments and code blocks.
            final Composite messageContainer = new Composite(this.contentComposite, SWT.NONE);
            messageContainer.setLayout(GridLayoutBuilder.equalWidth().margins(0, 0).build());
            messageContainer.setLayoutData(GridDataBuilder.cell().align(SWT.FILL, SWT.FILL).grab(true, false).build());

            final MarkdownRenderer renderer = MarkdownRenderer.builder(messageContainer)
                    .withHeadingRenderer((parent, text) -> {
                        final Composite content = createAssistantRow(parent);
                        final Composite textComposite = createAssistantText(content);
                        addMessageToolbars(content, createMessageText(textComposite, text), message);
                    })
                    .withBlockRenderer(this.renderer)
                    .withTextFactory((parent, text) -> {
                        // Plain text segments of the markdown are wrapping read-only StyledText
                        // widgets on the parent's background.
                        final StyledText st = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP);
                        final GridData gd = GridDataBuilder.cell().align(SWT.BEGINNING, SWT.FILL).grab(true, false).build();
                        gd.minimumWidth = bubbleMinWidth();
                        st.setLayoutData(gd);
                        st.setBackground(parent.getBackground());
                        st.setCaret(null);
                        // The parent, not the text widget, is tracked, so several segments in one
                        // parent share one bubble entry.
                        trackBubble(parent);
                        return st;
                    })
                    .build();

            // Renders the full message text at once; unlike streaming, there is no incremental
            // update.
            renderer.render(messageContainer, message.getText());

            // Cleanup renderer on dispose
            messageContainer.addDisposeListener(event -> renderer.dispose());
            messageContainer.layout(true, true);
        } else {
            // Plain text mode
            final Composite content = createAssistantRow(this.contentComposite);
            final Composite textComposite = createAssistantText(content);
            final String text = message.getText();
            addMessageToolbars(content, createMessageText(textComposite, text), message);
            // The new row is laid out at once so its wrapped height is known before the scroll
            // refresh.
            SwtUtils.relayout(content);
        }
    }

    private Composite createAssistantRow(final Composite target) {
        final Composite content = new Composite(target, SWT.NONE);
        content.setLayout(GridLayoutBuilder.layout().margins(0, 0).build());
        // Grabs width with the shared minimum, so rows shrink with the viewport down to 30 or 300
        // pixels.
        final GridData gd = GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build();
        gd.minimumWidth = bubbleMinWidth();
        content.setLayoutData(gd);
        trackBubble(content);
        return content;
    }

    private Composite createAssistantText(final Composite container) {
        // The bordered area sets the message background that the text and toolbars copy.
        final Composite textComposite = new Composite(container, SWT.BORDER);
        textComposite.setLayout(GridLayoutBuilder.equalWidth().spacing(5, 5).build());
        textComposite.setLayoutData(GridDataBuilder.cell().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        textComposite.setBackground(ModelSettings.MESSAGE_BACKGROUND);
        return textComposite;
    }

    private Text createMessageText(final Composite textComposite, final String text) {
        // A Text widget is used here, which the copy and insert listeners operate on.
        final Text widget = new Text(textComposite, SWT.WRAP);
        widget.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        widget.setEditable(false);
        widget.setText(text);
        // One shared hover listener is attached to every message text.
        widget.addMouseTrackListener(this.mouseTrackAdapter);
        // A Text widget consumes wheel events, so they are forwarded to keep the transcript
        // scrollable over long messages.
        addWheelScroll(widget);
        widget.setBackground(textComposite.getBackground());
        widget.setForeground(ModelSettings.MESSAGE_FOREGROUND);
        // The paint listener receives both this transcript and the widget.
        widget.addPaintListener(new ForegroundOnPaint(this, widget));

        return widget;
    }

    /**
     * Forward mouse wheel to the outer ScrolledComposite so scrolling works even when hovering
     * over the read-only Text widget.
     */
    private void addWheelScroll(final Text widget) {
        widget.addMouseWheelListener(e -> {
            // Each wheel notch moves 20 pixels; for example, origin 400 and count -3 give 460,
            // then clamped between 0 and the content height minus the visible height.
            final int newY = Math.max(0, Math.min(
                    this.scrollComposite.getOrigin().y - e.count * 20,
                    this.scrollComposite.getContent().getSize().y - this.scrollComposite.getClientArea().height));
            // The horizontal origin is kept so only vertical scrolling changes.
            this.scrollComposite.setOrigin(this.scrollComposite.getOrigin().x, newY);
        });
    }

    private void addMessageToolbars(final Composite container, final Text widget, final ChatMessage message) {
        // The footer toolbar sits below the message text inside the same row.
        final Composite footerBar = new Composite(container, SWT.BORDER);
        footerBar.setLayout(GridLayoutBuilder.layout().columns(2).spacing(5, 2).build());
        footerBar.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // Toolbars copy the text background so the footer blends with the message.
        footerBar.setBackground(widget.getBackground());

        final ToolBar toolBar = (ToolBar) ToolBarFinder.FLAT.findIn(footerBar);
        toolBar.setBackground(widget.getBackground());

        // Copy comes first, then insert, which fixes the order of the buttons.
        addCopyItem(toolBar, widget);

        addInsertItem(toolBar, widget);

        final ToolBar toolBarHeader = (ToolBar) ToolBarFinder.FLAT.findIn(footerBar);
        toolBarHeader.setLayoutData(GridDataBuilder.cell().grab(true, false).align(SWT.END, SWT.FILL).build());
        toolBarHeader.setBackground(widget.getBackground());
    }

    private void addCopyItem(final ToolBar bar, final Text widget) {
        final ToolItem copyItem = new ToolItem(bar, SWT.PUSH);
        copyItem.setImage(IconRegistry.getImage(IconKey.Copy));
        copyItem.setToolTipText("Copy snippet");
        copyItem.setBackground(widget.getBackground());
        copyItem.addSelectionListener(new CopyTextListener(this, widget));
    }

    private void addInsertItem(final ToolBar bar, final Text widget) {
        final ToolItem insertItem = new ToolItem(bar, SWT.PUSH);
        // The global helper uses a different insert icon from the query editors.
        insertItem.setImage(isGlobalOwner()
                ? IconRegistry.getImage(IconKey.AiHelperInsertCodeRightIcon)
                : IconRegistry.getImage(IconKey.AiHelperInsertCodeIcon));
        // The tooltip names what the insert action replaces based on the owner type: a pipeline, a
        // script, or otherwise a query.
        insertItem.setToolTipText(owner instanceof AggregationEditor ? "Change pipeline" :
                owner instanceof ActivatableWidget ? "Change script" : "Change query");
        insertItem.setBackground(widget.getBackground());
        // The listener gets the text widget so it can act on this message's text.
        insertItem.addSelectionListener(new InsertCodeListener(this, widget));
    }

    private void addHeaderItem(final ToolBar bar, final ChatMessage message) {
        final ToolItem headerItem = new ToolItem(bar, SWT.PUSH);
        // Disabled so the item shows text only and does not react to clicks.
        headerItem.setText(message.getHeaderText());
        headerItem.setEnabled(false);
        // The header text is reread on every paint of the toolbar, so it follows whatever
        // getHeaderText returns at that time.
        headerItem.getParent().addListener(SWT.Paint, e -> refreshHeader(headerItem, message));
    }

    /**
     * Updates a header toolbar item if it is still alive.
     */
    private static void refreshHeader(final ToolItem headerItem, final ChatMessage message) {
        // The paint listener can run after the item itself is disposed, so the item is checked
        // first.
        if (SwtUtils.isDisposed(headerItem))
            return;
        headerItem.setText(message.getHeaderText());
    }

    // ---------------------------------------------------------------------------------------------
    // Scroll handling
    // ---------------------------------------------------------------------------------------------

    public void refreshScroll(final boolean preserveScroll) {
        // The vertical bar is read before and after the size change to carry the scroll position
        // across it.
        final ScrollBar scroll = this.scrollComposite.getVerticalBar();
        double ratioScrollVariant = 0;
        // The ratio has to be taken before setMinSize changes the scroll range.
        if (preserveScroll)
            ratioScrollVariant = scrollRatio(scroll);

        // Compute the content height for the current client width.
        // If the client width is 0 (no layout pass has been applied yet),
        // force a layout pass to obtain dimensions.
        this.scrollComposite.setContent(this.contentComposite);
        this.scrollComposite.setExpandHorizontal(true);
        this.scrollComposite.setExpandVertical(true);
        // Zero width means no layout has run yet; the two forced layouts below give the composite
        // a real width before measuring.
        int clientWidth = this.scrollComposite.getClientArea().width;
        if (clientWidth <= 0) {
            this.scrollComposite.layout(true, true);
            this.scrollComposite.getParent().layout(true, true);
            clientWidth = this.scrollComposite.getClientArea().width;
        }
        final int newWidth = clientWidth;
        // Height is computed at the client width so wrapped text is measured at the width it will
        // actually have.
        final int newHeight = this.contentComposite.computeSize(newWidth, SWT.DEFAULT).y;
        // The extra 20 pixels leave room below the last item.
        this.scrollComposite.setMinSize(newWidth, newHeight + 20);

        // Lay out the outer scroll host as well.
        this.scrollComposite.getParent().layout(true, true);

        // Without preserve, the selection is set to the maximum, which scrolls to the end.
        final int newMax = scroll.getMaximum();
        int newScrollPosition = newMax;
        if (preserveScroll) {
            // For example, a bottom-edge ratio of 0.5 with a new maximum of 1600 and a thumb of
            // 200 gives 600, so the visible bottom stays at half of the content.
            newScrollPosition = (int) (newMax * ratioScrollVariant) - scroll.getThumb();
            // Clamped because a small ratio minus the thumb can go negative.
            newScrollPosition = Math.max(newScrollPosition, 0);
        }
        scroll.setSelection(newScrollPosition);
        // The origin must be set as well; setting only the bar selection would not move the
        // content.
        this.scrollComposite.setOrigin(0, newScrollPosition);
    }

    private double scrollRatio(final ScrollBar scroll) {
        final int max = scroll.getMaximum();
        final int thumb = scroll.getThumb();
        // Uses the bottom edge of the thumb, so a view scrolled to the end gives a ratio of 1.0
        // and stays at the end after growth.
        final int thumbEnd = scroll.getSelection() + thumb;
        return (double) thumbEnd / max;
    }

    // ---------------------------------------------------------------------------------------------
    // Event handlers
    // ---------------------------------------------------------------------------------------------

    private final MouseTrackAdapter mouseTrackAdapter = new HoverHighlightListener(this);


    /**
     * Opens the AI Helper preferences page.
     */
    final void openSettings() {
        // The event is logged with the owner's context type before the dialog opens.
        TelemetryReporter.INSTANCE.logAiHelperSettingsOpened(AiHelperUtils.getContextType(owner));
        // The dialog's parent shell is derived from this widget's shell through ShellResolver.
        final var settingsShell = ShellResolver.resolveShell(getShell());
        // Opens the preferences directly on the AI Helper page.
        PreferencesDialogLauncher.openPreferences(settingsShell, ConfiguredPreferenceDialog.AIHELPER);
    }

    // ---------------------------------------------------------------------------------------------
    // UI state
    // ---------------------------------------------------------------------------------------------

    /**
     * Refreshes the global enable icon and shows either the chat transcript or the appropriate
     * hint panel (disabled / no API key / chat hint).
     */
    public void refresh() {
        // Availability is used for the transcript decision, while the icon below reflects only the
        // configured enabled flag.
        final boolean enabled = AiHelperUtils.isAiAvailable();
        final boolean hasMessages = CollectionUtils.isNotEmpty(this.messages);
        // The scroll view is only kept when the AI is available and real messages exist; otherwise
        // a status panel is chosen.
        if (enabled && hasMessages) {
            this.stackLayout.topControl = this.scrollComposite;
        } else {
            updateTopControl();
        }
        // Only the last-built mode item is updated here, because modeToolItem holds one reference.
        this.modeToolItem.setImage(AiConfig.getInstance().isEnabled()
                ? IconRegistry.getImage(IconKey.AiHelper)
                : IconRegistry.getImage(IconKey.AiHelperDisabled));
        // The container must lay out for a topControl change to become visible.
        this.container.layout();
    }

    /**
     * Selects which top control (disabled panel, API key panel, or chat hint panel) to show
     * based on the current enabled state and provider API key presence.
     */
    private void updateTopControl() {
        final AiConfig config = AiConfig.getInstance();
        // Disabled takes precedence: a missing API key is only reported when the helper is
        // enabled.
        if (!config.isEnabled()) {
            this.stackLayout.topControl = this.disabledPanel;
        } else if (AiHelperUtils.isActiveProviderEnabled()) {
            this.stackLayout.topControl = this.chatHintPanel;
        } else {
            // The label is rewritten each time because the active provider may have changed since
            // the panel was built.
            final String providerName = config.getActiveProvider().getProviderName();
            this.statusLabel.setText(formatNoKeyMessage(providerName));
            this.stackLayout.topControl = this.apiKeyPanel;
        }
    }

    private static String formatNoKeyMessage(String providerName) {
        // The line break puts the message on two lines in the centred label.
        return String.format("Add your %s API key to \nstart using the AI Helper", providerName);
    }

    /**
     * Updates the chat hint text depending on whether the transcript belongs to the global AI Helper.
     *
     * @param forGlobalQueryEditor true when shown for the global AI Helper
     */
    public void setChatHintGlobal(boolean forGlobalQueryEditor) {
        // The hint label belongs to a panel that may already be disposed with the transcript.
        if (SwtUtils.isDisposed(this.chatHintLabel))
            return;
        if(forGlobalQueryEditor)
            this.chatHintLabel.setText("Chat with Global AI Helper");
        else
            this.chatHintLabel.setText("Build your query by chatting \nwith the AI Helper");

        // Relayout is needed because the two texts differ in length and line count.
        if (!SwtUtils.isDisposed(this.chatHintLabel.getParent()))
            this.chatHintLabel.getParent().layout(true, true);
    }

}
