/*
 * Builds an SWT settings panel that shows the local MCP server's live state and lets the user edit
 * the auto-start flag and port. The constructor builds widgets, loads saved values from
 * AppSettings, subscribes to McpServerManager "status" and "error" events, then renders the
 * current state; loadValues and updateStatus need the widgets to exist first. Start, stop and
 * restart are handed to a BackgroundTask, and the panel redraws only when a manager event (or
 * refresh) calls updateStatus again. The port field filters keystrokes to integers, and the Apply
 * button writes the port to AppSettings only when the typed value is a valid port that differs
 * from the saved one.
 */
package t3.utils.connman.server;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.mcp.server.McpServerConfig;
import t3.mcp.server.McpServerManager;
import t3.mcp.server.McpServerState;
import app.utils.BackgroundTask;
import app.utils.ClipboardUtil;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * MCP Server settings panel.
 * <p>
 * Displays runtime status (status, URL, start/stop/restart controls) and configuration
 * options (autoStart, port) mirrored from {@link AppSettings}.
 * <p>
 * {@link t3.mcp.server.McpServerManager} is the source of truth for runtime state and provides
 * event notifications; this panel mirrors persisted values into the UI and subscribes
 * to live status updates.
 */
public class McpSettingsPanel extends Composite {

    /**
     * Read through SwtUtils.isDisposed guards in loadValues and isAutoStartEnabled; nothing in
     * this panel writes the checkbox back to AppSettings.
     */
    private Button autoStartCheck;
    private Text portText;

    private Label statusIcon;
    private Label statusLabel;
    private Label urlLabel;
    private Button copyUrlButton;
    private Button startStopButton;
    private Button restartButton;

    private Button applyButton;

    /**
     * Order matters: loadValues calls updateApplyButton and updateStatus writes to the status
     * widgets, so buildControls must run first; the final layout recomputes nested rows after the
     * status and URL text are set.
     */
    public McpSettingsPanel(Composite parent, SearchablePanel searchablePanel) {
        super(parent, SWT.NONE);
        buildControls(searchablePanel);
        loadValues();
        registerListeners();
        updateStatus();
        layout(true, true);
    }

    private void buildControls(SearchablePanel searchablePanel) {
        this.setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        this.setLayoutData(GridDataBuilder.createFill().fill(true, true).build());

        Composite panelParent = new Composite(this, SWT.NONE);
        panelParent.setLayoutData(GridDataBuilder.createFill().fill(true, false).build());
        panelParent.setLayout(GridLayoutBuilder.create().spacing(5, 5).margins(-1, 20).build());

        // Header
        searchablePanel.addEntry(() -> {
            // Each addEntry supplier builds its widget and returns the visible text paired with
            // that widget.
            Label header = new Label(panelParent, SWT.NONE);
            header.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            String text = "Configure the local MCP server";
            header.setText(text);
            return new Pair<>(text, header);
        });

        // Auto-start checkbox
        searchablePanel.addEntry(() -> {
            autoStartCheck = new Button(panelParent, SWT.CHECK);
            String text = "Start local MCP server on startup";
            autoStartCheck.setText(text);
            return new Pair<>(text, autoStartCheck);
        });

        // Port
        buildPortRow(panelParent, searchablePanel);

        // Status and control buttons
        buildBody(panelParent, searchablePanel);
    }

    private void buildPortRow(Composite panelParent, SearchablePanel searchablePanel) {
        Composite row = new Composite(panelParent, SWT.NONE);
        row.setLayoutData(GridDataBuilder.createFill().fill(true, false).indent(-2, 0).build());
        // Three columns hold the label, the port field and the Apply button; only the label is
        // registered as a search entry.
        row.setLayout(GridLayoutBuilder.create().columns(3).margins(10, 0).spacing(2, 4).build());

        searchablePanel.addEntry(() -> {
            Label label = new Label(row, SWT.NONE);
            String text = "MCP server port:";
            label.setText(text);
            return new Pair<>(text, label);
        });

        portText = new Text(row, SWT.BORDER);
        portText.setLayoutData(GridDataBuilder.create().hint(80, SWT.DEFAULT).build());
        portText.setToolTipText("Valid ports: 1-65535");
        // Vetoes any edit whose resulting text is neither empty nor a parsable int; the 1–65535
        // range is checked later by isPortValid.
        portText.addVerifyListener(event -> event.doit = isPortKeyAllowed(event));
        // Re-evaluates Apply on every change, including the setText done in loadValues.
        portText.addModifyListener(event -> updateApplyButton());

        applyButton = new Button(row, SWT.PUSH);
        applyButton.setText("Apply");
        applyButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> applyPort()));
    }

    private void buildBody(Composite panelParent, SearchablePanel searchablePanel) {
        buildStatusRows(panelParent, searchablePanel);
        buildButtonRow(panelParent);
    }

    private void buildStatusRows(Composite panelParent, SearchablePanel searchablePanel) {
        Composite row = new Composite(panelParent, SWT.NONE);
        row.setLayoutData(GridDataBuilder.createFill().fill(true, false).indent(-2, 0).build());
        row.setLayout(GridLayoutBuilder.create().columns(2).margins(6, 4).spacing(2, 4).build());

        buildStatusRow(row, searchablePanel);
        buildUrlRow(row, searchablePanel);
    }

    private void buildStatusRow(Composite row, SearchablePanel searchablePanel) {
        searchablePanel.addEntry(() -> {
            Label label = new Label(row, SWT.NONE);
            String text = "Status:";
            label.setText(text);
            return new Pair<>(text, label);
        });

        Composite statusRow = new Composite(row, SWT.NONE);
        statusRow.setLayoutData(GridDataBuilder.createFill().fill(true, false).build());
        statusRow.setLayout(GridLayoutBuilder.create().columns(2).margins(4, 0).build());

        statusIcon = new Label(statusRow, SWT.NONE);
        // The 16-pixel width hint reserves room for the icon before any image is assigned.
        statusIcon.setLayoutData(GridDataBuilder.create().hint(16, SWT.DEFAULT).build());

        statusLabel = new Label(statusRow, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.createFill().fill(true, false).build());
    }

    private void buildUrlRow(Composite row, SearchablePanel searchablePanel) {
        searchablePanel.addEntry(() -> {
            Label label = new Label(row, SWT.NONE);
            String text = "URL:";
            label.setText(text);
            return new Pair<>(text, label);
        });

        Composite urlRow = new Composite(row, SWT.NONE);
        urlRow.setLayoutData(GridDataBuilder.create().build());
        urlRow.setLayout(GridLayoutBuilder.create().columns(2).margins(6, 0).build());

        urlLabel = new Label(urlRow, SWT.NONE);
        urlLabel.setLayoutData(GridDataBuilder.create().build());

        copyUrlButton = new Button(urlRow, SWT.PUSH);
        copyUrlButton.setText("Copy URL");
        copyUrlButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> copyUrl()));
    }

    private void copyUrl() {
        // Copies whatever the label shows, which may be the fallback URL built from the saved
        // port.
        if (SwtUtils.isDisposed(urlLabel)) return;
        String url = urlLabel.getText();
        if (url != null && !url.isEmpty()) {
            ClipboardUtil.copy(url);
        }
    }

    private void buildButtonRow(Composite panelParent) {
        Composite buttonRow = new Composite(panelParent, SWT.NONE);
        buttonRow.setLayoutData(GridDataBuilder.createFill().fill(true, false).build());
        buttonRow.setLayout(GridLayoutBuilder.create().columns(2).margins(6, 0).build());

        startStopButton = new Button(buttonRow, SWT.PUSH);
        startStopButton.setText("Start");
        startStopButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> onStartStopClicked()));

        restartButton = new Button(buttonRow, SWT.PUSH);
        restartButton.setText("Restart");
        restartButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> restartServer()));
    }

    /**
     * Decides from the state at click time, so STOPPED, ERROR and any other non-RUNNING state all
     * lead to start.
     */
    private void onStartStopClicked() {
        McpServerManager manager = McpServerManager.getInstance();
        if (manager.getState() == McpServerState.RUNNING) {
            stopServer();
        } else {
            startServer();
        }
    }

    private void registerListeners() {
        McpServerManager manager = McpServerManager.getInstance();
        // Both events ignore their payload and re-read the whole state from the manager via
        // updateStatus, posted through SwtUtils.runAsync.
        manager.addListener("status",
            event -> SwtUtils.runAsync(this, (Runnable) this::updateStatus), this);
        manager.addListener("error",
            event -> SwtUtils.runAsync(this, (Runnable) this::updateStatus), this);
    }

    /**
     * These methods do not touch widgets; the UI changes only when the manager later fires a
     * status or error event.
     */
    private void startServer() {
        runInBackground("mcp-start", () -> McpServerManager.getInstance().start());
    }

    private void stopServer() {
        runInBackground("mcp-stop", () -> McpServerManager.getInstance().stop());
    }

    private void restartServer() {
        runInBackground("mcp-restart", () -> McpServerManager.getInstance().restart());
    }

    /**
     * The name is passed to BackgroundTask alongside the action.
     */
    private static void runInBackground(String name, Runnable action) {
        new BackgroundTask(action, name).start();
    }

    private void updateStatus() {
        // Guards listener callbacks that arrive after the panel's widgets are gone.
        if (SwtUtils.isDisposed(statusLabel)) return;

        McpServerManager manager = McpServerManager.getInstance();
        McpServerState state = manager.getState();
        applyStatus(state, manager);
        updateButtons(state);
    }

    private void applyStatus(McpServerState state, McpServerManager manager) {
        if (hasDisposedStatusWidgets()) return;

        statusLabel.setText(describeState(state, manager.getLastError()));
        statusIcon.setImage(stateIcon(state));

        // When the manager reports no URL, the label shows the URL built from the saved port, e.g.
        // a saved 8080 gives McpServerConfig.forPort(8080).getUrl(), not the unapplied text in the
        // field.
        String url = manager.getUrl();
        if (url == null) {
            url = McpServerConfig.forPort(AppSettings.getInstance().getMcpPort()).getUrl();
        }
        urlLabel.setText(url);
        // Relayouts the URL row because the label's text width may have changed.
        urlLabel.getParent().layout();

        if (!SwtUtils.isDisposed(copyUrlButton)) {
            // The label always shows a URL, but copying is only enabled while RUNNING.
            copyUrlButton.setEnabled(state == McpServerState.RUNNING);
        }
    }

    private String describeState(McpServerState state, String error) {
        // Exhaustive over all five states; an ERROR with a null last error shows just "Error".
        return switch (state) {
            case STOPPED -> "Stopped";
            case STARTING -> "Starting...";
            case RUNNING -> "Running";
            case STOPPING -> "Stopping...";
            case ERROR -> error != null ? "Error: " + error : "Error";
        };
    }

    private Image stateIcon(McpServerState state) {
        // Five states map onto three icons: enabled for RUNNING, plain for transitions, disabled
        // for ERROR and STOPPED.
        IconKey icon = switch (state) {
            case RUNNING -> IconKey.SliderDotEnabled;
            case STARTING, STOPPING -> IconKey.SliderDot;
            case ERROR, STOPPED -> IconKey.SliderDotDisabled;
        };
        return IconRegistry.getImage(icon);
    }

    private void updateButtons(McpServerState state) {
        if (hasDisposedButtons()) return;

        // STARTING and STOPPING lock the start/stop button; Restart needs RUNNING, which already
        // excludes both busy states.
        boolean busy = state == McpServerState.STARTING || state == McpServerState.STOPPING;
        boolean running = state == McpServerState.RUNNING;

        startStopButton.setText(running ? "Stop" : "Start");
        startStopButton.setEnabled(!busy);
        // Relayout because the caption switches between "Start" and "Stop".
        startStopButton.getParent().layout();
        restartButton.setEnabled(running && !busy);
    }

    private boolean hasDisposedStatusWidgets() {
        return SwtUtils.isDisposed(statusLabel)
            || SwtUtils.isDisposed(statusIcon)
            || SwtUtils.isDisposed(urlLabel);
    }

    private boolean hasDisposedButtons() {
        return SwtUtils.isDisposed(startStopButton)
            || SwtUtils.isDisposed(restartButton);
    }

    private boolean isPortKeyAllowed(VerifyEvent event) {
        String currentText = portText.getText();
        // Rebuilds the text as it would be after the edit, e.g. "808" with "0" inserted at
        // start=end=3 gives "8080"; "99999999999" is rejected because it overflows int, and a lone
        // "-" fails to parse.
        String newText = currentText.substring(0, event.start) + event.text + currentText.substring(event.end);
        // Empty text is allowed so the user can clear the field before typing.
        if (newText.isEmpty()) return true;
        return isInteger(newText);
    }

    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isPortValid() {
        // A disposed field counts as valid; an empty, non-numeric or out-of-range value such as
        // "70000" does not.
        if (SwtUtils.isDisposed(portText)) return true;
        String portStr = portText.getText().trim();
        if (portStr.isEmpty()) return false;
        try {
            int port = Integer.parseInt(portStr);
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isPortChanged() {
        // A running port of -1 is treated as no change; otherwise the displayed port, with
        // getPort's fallbacks, is compared to it.
        int runningPort = McpServerManager.getInstance().getPort();
        if (runningPort == -1) return false;
        return getPort() != runningPort;
    }

    /**
     * Invalid input focuses and selects the field without saving; a valid port is only persisted
     * here, and the running server is not restarted.
     */
    private void applyPort() {
        if (!isPortValid()) {
            focusPortField();
            return;
        }
        AppSettings.getInstance().setMcpPort(getPort());
        // After saving, displayed and saved ports match, so this disables Apply.
        updateApplyButton();
    }

    private void updateApplyButton() {
        if (SwtUtils.isDisposed(applyButton)) return;
        // Example with saved 8080: "9090" enables Apply; "" falls back to 8080 in getPort and
        // disables it; "70000" differs but fails isPortValid and disables it.
        int savedPort = AppSettings.getInstance().getMcpPort();
        int displayedPort = getPort();
        applyButton.setEnabled(displayedPort != savedPort && isPortValid());
    }

    private void loadValues() {
        if (!SwtUtils.isDisposed(autoStartCheck)) {
            autoStartCheck.setSelection(AppSettings.getInstance().isLocalMcpEnabled());
        }
        if (!SwtUtils.isDisposed(portText)) {
            // This setText fires the modify listener, which already calls updateApplyButton; the
            // call below also covers a disposed field.
            portText.setText(String.valueOf(AppSettings.getInstance().getMcpPort()));
        }
        updateApplyButton();
    }

    public boolean isAutoStartEnabled() {
        if (SwtUtils.isDisposed(autoStartCheck)) return false;
        return autoStartCheck.getSelection();
    }

    public int getPort() {
        // A disposed, empty or unparsable field falls back to the saved port, so callers never see
        // a missing value.
        if (SwtUtils.isDisposed(portText)) return AppSettings.getInstance().getMcpPort();
        String portStr = portText.getText().trim();
        if (portStr.isEmpty()) return AppSettings.getInstance().getMcpPort();
        try {
            return Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            return AppSettings.getInstance().getMcpPort();
        }
    }

    public void refresh() {
        // Reloading discards any unapplied text in the port field before re-rendering the server
        // status.
        loadValues();
        updateStatus();
    }

    public void focusPortField() {
        // Selecting all lets the user overwrite a rejected port in one step.
        if (!SwtUtils.isDisposed(portText)) {
            portText.setFocus();
            portText.selectAll();
        }
    }
}
