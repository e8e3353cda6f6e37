/*
 * Shows a modal dialog that tracks a multi-step operation, typically opening a connection, and
 * switches to an error view when a step fails. Worker code reports through the ProgressMonitor
 * methods, which feed a ProgressQueue. A ProgressThread started in open() is given
 * processProgress, which takes entries from that queue and renders each one on the UI thread as a
 * table row, a current-step line and, for failures, error details. Connect mode, set only by the
 * factory methods, replaces the progress bar with a spinner and adds edit or copy buttons. Up to
 * eight recorded steps are attached as tags to the error context used to build the AI Helper
 * prompt.
 */
package app.utils.connman;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.session.AccessManager;
import app.eldanex.gui.AppWindow;
import eldanex.gui.chatGPT.AiHelperMessage;
import t3.veltavio.model.SqlConnection;
import app.utils.ClipboardUtil;
import app.utils.ErrorInfo;
import app.utils.FeatureFlag;
import app.utils.PlatformUtils;
import app.utils.ThrowableUtils;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.gui.LoadingSpinner;
import t3.utils.gui.SpinnerKind;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.connection.ConnectionInfoBuilder;
import t3.utils.gui.connection.ErrorContext;
import t3.utils.gui.connection.ErrorReportFormatter;
import t3.utils.gui.connection.PayloadProvider;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * The dialog is both the view and the ProgressMonitor, so its fields are written from worker
 * threads, the processor thread and the UI thread.
 */
public class ProgressTrackerDialog extends AutoSizedDialog implements ProgressMonitor
{
	/**
	 * Run in insertion order when the dialog area is disposed. Being a set, adding an equal
	 * handler twice keeps only one.
	 */
	private final LinkedHashSet<DisposeAction> disposeHandlers = new LinkedHashSet<>();
	/**
	 * Run when the shell is closed by the user and when Escape is pressed. The constructor
	 * registers the first entry, which sets ready.
	 */
	final LinkedHashSet<CloseAction> closeActions = new LinkedHashSet<>();
	/**
	 * Set once by open() and never cleared, so a dialog instance opens at most once. It also gates
	 * rendering in processProgress.
	 */
	boolean opened = false;
	private boolean completed = false;
	/**
	 * When true, the first startStep opens the dialog without blocking if it is not yet open or
	 * closed.
	 */
	private boolean autoOpen = true;

	/**
	 * Becomes true through the close action added in the constructor. Once set, auto-open and the
	 * OK-enabling branch of finish are suppressed.
	 */
	private boolean ready = false;

	private final boolean showDetails;
	/**
	 * Defaults to the opposite of showDetails, so a dialog without details closes as soon as
	 * finish runs.
	 */
	private boolean closeWhenDone;
	private Image icon;
	private String headline = "";
	private String statusText = "";
	private static final String SHOW_DETAILS_TEXT = "\u25B6 Show details";

	private Label currentStepLabel;
	private Button askAiButton;
	DetailsSash detailsSash;
	private Table operationTable;
	/**
	 * Holds one read-only error Text per failed ProgressEntry, so a repeated failure for the same
	 * entry reuses its widget.
	 */
	private final Map errorTexts = new HashMap<>();
	private StackLayout progressStack;
	private ProgressBar progressBar;
	/**
	 * Hand-off point between the threads calling startStep/endStep/finish and the processor thread
	 * blocked on its queue.
	 */
	private final ProgressQueue progressQueue = new ProgressQueue();
	/**
	 * Maps each distinct ProgressEntry to its table row. It is synchronized because it is shared
	 * across threads, although rows are only created inside syncExec.
	 */
	private final Map itemsByEntry = Collections.synchronizedMap(new HashMap<ProgressEntry, TableItem>());
	private Thread processorThread = null;
	/**
	 * Loop condition of processProgress. The dispose listener clears it so the processor thread
	 * stops after its next wake-up.
	 */
	private boolean running = true;
	/**
	 * Supplies the base ErrorContext for the AI prompt. The default yields an empty context until
	 * a caller sets one.
	 */
	private PayloadProvider payloadSupplier = ErrorContext::empty;
	/**
	 * Set only by setPayloadSupplier, so an explicit supplier wins over any later
	 * setPayloadSupplierIfUnset call.
	 */
	private boolean payloadSupplierSet = false;
	private boolean aiHelperAllowed = false;
	/**
	 * Set before programmatic closes from the edit and AI paths, so the shell Close listener skips
	 * the close actions.
	 */
	private boolean closing = false;
	/**
	 * Most recent non-ignored failure and its detail text. The clipboard copy and the AI prompt
	 * both read them.
	 */
	private ProgressEntry lastEntry;
	private String lastDetail;
	/**
	 * Bounded history of at most MAX_STEPS records. Every access holds the lock on this list.
	 */
	private final LinkedList<StepRecord> steps = new LinkedList<>();
	private static final int MAX_STEPS = 8;
	private static final String HIDE_DETAILS_TEXT = "\u25BC Hide details";

	private Label showDetailsLabel;

	/**
	 * Width hint in pixels for wrapping header labels in connect mode, so long text wraps instead
	 * of widening the dialog.
	 */
	private static final int CONNECT_DIALOG_WIDTH = 460;
	private static final int DEFAULT_TABLE_WIDTH = 700;
	private static final int DEFAULT_TABLE_HEIGHT = 300;
	private static final int CONNECT_TABLE_WIDTH = 560;
	private static final int CONNECT_TABLE_HEIGHT = 200;

	/**
	 * Custom button ids just above IDialogConstants.CLIENT_ID, which the Ask AI button uses, so
	 * the three ids stay distinct.
	 */
	private static final int EDIT_BUTTON_ID = 1025;
	private static final int COPY_BUTTON_ID = 1026;

	/**
	 * Only set by the factories, before any widgets exist. createDialogArea and
	 * createButtonsForButtonBar branch on it, so it must not change later.
	 */
	private boolean connectMode = false;
	private ConnectionDescriptor connection;
	/**
	 * Built with an empty name until setConnection supplies the real one.
	 */
	private ConnectionMessages connectionMessages = new ConnectionMessages("");
	private Label iconLabel;
	private Composite contentComposite;
	private Label connectingLabel;
	private Label errorSummaryLabel;
	private Composite stepComposite;
	private LoadingSpinner spinner;
	private Button copyOrEditButton;

	/**
	 * Blocking, application-modal dialog titled "Connecting". With showDetails true it stays open
	 * after finish so the user can read the table.
	 */
	public ProgressTrackerDialog(Shell shell, boolean showDetails)
	{
		super(shell);
		this.showDetails = showDetails;
		this.closeWhenDone = !showDetails;
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setTitle("Connecting");
		this.icon = IconRegistry.getImage(IconKey.Server);
		this.statusText = "Connecting...";
		// Added first, so ready is already true when caller-added close actions run.
		addCloseAction(() -> ready = true);
	}

	public ProgressTrackerDialog(Shell shell)
	{
		this(shell, false);
	}

	/**
	 * Connect-mode dialog with AI Helper allowed and details hidden, so closeWhenDone is true and
	 * a successful run closes it.
	 */
	public static ProgressTrackerDialog createDialog(Shell shell)
	{
		ProgressTrackerDialog dialog = new ProgressTrackerDialog(shell);
		dialog.allowAiHelper();
		dialog.enableConnectMode();
		return dialog;
	}

	/**
	 * Same as createDialog, but the flag decides both whether details start visible and whether
	 * finish keeps the dialog open.
	 */
	public static ProgressTrackerDialog createDialogWithFlag(Shell shell, boolean flag)
	{
		ProgressTrackerDialog dialog = new ProgressTrackerDialog(shell, flag);
		dialog.allowAiHelper();
		dialog.enableConnectMode();
		return dialog;
	}

	static boolean isConnectFailure(Throwable failure)
	{
		return failure instanceof ConnectionError;
	}

	/**
	 * Listeners are added after super.create() because only then does the shell exist.
	 */
	@Override
	public void create()
	{
		super.create();
		// A user close runs the close actions, but a close started by closeAndEdit or
		// explainWithAiHelper skips them.
		getShell().addListener(SWT.Close, event -> {
			if(closing == false)
			{
				closeActions.forEach(Runnable::run);
			}
		});
		// Escape runs the close actions even when closing is set.
		getShell().addListener(SWT.Traverse, event -> {
			if(event.detail == SWT.TRAVERSE_ESCAPE)
			{
				Logger.debug("Escape pressed");
				closeActions.forEach(Runnable::run);
			}
		});

	}

	@Override
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Only stored. createDialogArea reads both strings once, so these must be set before the
	 * dialog opens to have any effect.
	 */
	public void setMessages(String headline, String statusText)
	{
		setHeadline(headline);
		setStatusText(statusText);
	}

	public void setHeadline(String headline)
	{
		this.headline = Strings.nullToEmpty(headline);
	}

	public void setStatusText(String statusText)
	{
		this.statusText = Strings.nullToEmpty(statusText);
	}

	private void enableConnectMode()
	{
		this.connectMode = true;
	}

	/**
	 * The connection must not be null, because its name is read on both paths. Outside connect
	 * mode only the texts change and the connection is not kept, so it cannot be edited from here.
	 */
	public void setConnection(ConnectionDescriptor connection)
	{
		if(this.connectMode == false)
		{
			setMessages("Connecting to:", connection.getName());
			return;
		}
		this.connection = connection;
		this.connectionMessages = new ConnectionMessages(connection.getName());
		// The headline is cleared, so in connect mode only the icon and the connecting text form
		// the header.
		setMessages("", connectionMessages.getConnectingText());
		setConnectingTitle(connectionMessages.getConnectingTitle());
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	public void setPayloadValue(ErrorContext value)
	{
		// The lambda returns the fixed value, with null mapped to an empty context.
		setPayloadSupplier(() -> (value == null) ? ErrorContext.empty() : value);
	}

	/**
	 * A null supplier falls back to the empty-context supplier but still counts as set.
	 */
	public void setPayloadSupplier(PayloadProvider supplier)
	{
		this.payloadSupplier = (supplier == null) ? ErrorContext::empty : supplier;
		this.payloadSupplierSet = true;
	}

	/**
	 * Replaces the supplier only when setPayloadSupplier was never called. It does not set the
	 * flag, so another IfUnset call can still replace it.
	 */
	public void setPayloadSupplierIfUnset(PayloadProvider supplier)
	{
		if(payloadSupplierSet == true)
		{
			return;
		}
		this.payloadSupplier = (supplier == null) ? ErrorContext::empty : supplier;
	}

	public void allowAiHelper()
	{
		aiHelperAllowed = true;
	}

	public void setAutoOpen(boolean value)
	{
		this.autoOpen = value;
	}

	public void setConnectingTitle(String title)
	{
		setTitle(title);
	}

	/**
	 * Connect mode always shows the large connect icon, ignoring any image given to setIcon.
	 */
	private Image getIconImage()
	{
		return connectMode ? IconRegistry.getImage(IconKey.ConnectBig) : icon;
	}

	/**
	 * JFace creates the dialog area before the button bar, so setDetailsVisible can rely on the
	 * sash and the toggle label existing here. Button order is Ask AI, Edit or Copy, spacer, OK,
	 * Cancel.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		parent.setLayoutData(GridDataBuilder.defaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		if(FeatureFlag.AI_HELPER_GLOBAL.isEnabled())
		{
			askAiButton = createButton(parent, IDialogConstants.CLIENT_ID, "Ask AI Helper", false);
			// In connect mode the button stays visible but disabled until a failure produces a
			// prompt. Otherwise it is hidden and excluded from the layout until
			// updateAiHelperButton reveals it.
			if(connectMode == true)
			{
				askAiButton.setEnabled(false);
			}
			else
			{
				askAiButton.setVisible(false);
				((GridData) askAiButton.getLayoutData()).exclude = true;
			}
			askAiButton.addSelectionListener(new AiHelperListener(this));
		}
		else
		{
			askAiButton = null;
		}
		if(connectMode == true)
		{
			createEditOrCopyButton(parent);
		}
		setDetailsVisible(showDetails);
		// Plain label that grabs the spare width and pushes OK and Cancel to the right.
		new Label(parent, SWT.NONE).setLayoutData(GridDataBuilder.defaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		GridLayout layout = ((GridLayout) parent.getLayout());
		// createButton adds a grid column for each button it makes, but not for the spacer label,
		// so the column is counted by hand here.
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;

		Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK stays disabled until finish runs or a connection failure is shown.
		okButton.setEnabled(false);
		okButton.addSelectionListener(new OkListener(this));

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false).addSelectionListener(new CancelListener(this));
	}

	/**
	 * Offers editing only when canEditConnection allows it, otherwise copying the failure text. In
	 * both cases the button stays disabled until updateButtonsAfterFailure.
	 */
	private void createEditOrCopyButton(Composite parent)
	{
		if(canEditConnection() == true)
		{
			copyOrEditButton = createButton(parent, EDIT_BUTTON_ID, "Edit connection", false);
			copyOrEditButton.addSelectionListener(new EditListener(this));
		}
		else
		{
			copyOrEditButton = createButton(parent, COPY_BUTTON_ID, "Copy to clipboard", false);
			copyOrEditButton.addSelectionListener(new CopyFailureListener(this));
		}
		copyOrEditButton.setEnabled(false);
	}

	/**
	 * True only when a connection was set and AccessManager reports no connection with its id.
	 */
	private boolean canEditConnection()
	{
		return (connection != null) && (AccessManager.getInstance().hasConnection(connection.getId()) == false);
	}

	/**
	 * The target and the parent shell are captured before close() because closing disposes this
	 * dialog's widgets. Setting closing first keeps the Close listener from running the close
	 * actions.
	 */
	final void closeAndEdit()
	{
		ConnectionDescriptor editTarget = this.connection;
		Shell shell = getParentShell();
		this.closing = true;
		close();
		editConnection(shell, editTarget);
	}

	/**
	 * Settings that AccessManager reports as its own open the SSL/SSH settings dialog. All other
	 * targets go to their connection store's editor, and views refresh only when that editor
	 * returns true.
	 */
	private void editConnection(Shell shell, ConnectionDescriptor target)
	{
		if(target == null)
		{
			return;
		}
		if(target instanceof ConnectionSettings)
		{
			ConnectionSettings connectionSettings = (ConnectionSettings) target;
			if(AccessManager.getInstance().hasConnection(connectionSettings.getId()) == true)
			{
				openConfirmation(shell, connectionSettings);
				return;
			}
		}
		// SqlConnection targets are edited through SqlConnectionManager, all others through
		// MongoConnectionManager.
		ConnectionStore connectionStore = (target instanceof SqlConnection) ? SqlConnectionManager.getInstance() : MongoConnectionManager.getInstance();
		if(connectionStore.editConnection(target.getId(), connectionStore.getAllNodes()) == true)
		{
			refreshViews();
		}
	}

	/**
	 * Nothing happens when the parent shell is already gone.
	 */
	private void openConfirmation(Shell shell, ConnectionSettings connectionSettings)
	{
		if(SwtUtils.isDisposed(shell))
		{
			return;
		}
		SslSshSettingsDialog confirmationDialog = new SslSshSettingsDialog(shell, connectionSettings);
		if(confirmationDialog.open() == Window.OK)
		{
			refreshViews();
		}
	}

	/**
	 * Does nothing when no main window exists. Otherwise it refreshes the tree, preferences and
	 * tabs, then re-lays out the window.
	 */
	private void refreshViews()
	{
		AppWindow appWindow = AppWindow.getInstance();
		if(appWindow == null)
		{
			return;
		}
		appWindow.getTreeView().refreshTree(false);
		appWindow.syncPreferences();
		appWindow.refreshTabs();
		appWindow.getLayoutManager().relayout();
	}

	/**
	 * Any exception while formatting or copying is only logged, so the button never fails the
	 * dialog.
	 */
	final void copyFailureToClipboard()
	{
		try
		{
			String clipboard = ThrowableUtils.formatDetails(getShell().getText(),
					buildFailureText(), Strings.nullToEmpty(lastDetail));
			ClipboardUtil.copy(clipboard);
		}
		catch(Exception e)
		{
			Logger.warn(e, "Failed to copy the connection failure to the clipboard");
		}
	}

	/**
	 * Prefers the live label texts and falls back to statusText once the label is gone. For
	 * example, "Could not connect" with summary "Timeout" gives "Could not connect", a blank line,
	 * then "Timeout".
	 */
	private String buildFailureText()
	{
		String description = SwtUtils.isDisposed(connectingLabel) ? statusText : connectingLabel.getText();
		String summary = SwtUtils.isDisposed(errorSummaryLabel) ? "" : errorSummaryLabel.getText();
		return StringUtils.isBlank(summary) ? description : (description + "\n\n" + summary);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The 500-pixel width hint only sets the preferred size and can still be overridden by the
		// table hint below.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(GridDataBuilder.fillDefaults().hint(500, SWT.DEFAULT).grab(true, true).build());
		container.setLayout(GridLayoutBuilder.create().margins(10, 10).spacing(10, 10).build());
		// Disposal runs the handlers, then stops the processor thread. The interrupt only wakes it
		// from take(), and cleared running ends its loop.
		container.addDisposeListener(e -> {
			Logger.debug("Disposing/Closing");
			disposeHandlers.forEach(Runnable::run);
			if((processorThread != null) && processorThread.isAlive())
			{
				running = false;
				processorThread.interrupt();
			}
		});

		// Header: headline on the first line, then the icon beside the status text.
		Composite headerArea = new Composite(container, SWT.NONE);
		headerArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		headerArea.setLayout(GridLayoutBuilder.create().spacing(10, 10).numColumns(2).build());
		// The headline spans both header columns so it sits on its own line above the icon.
		if(headline.isEmpty() == false)
		{
			Label headlineLabel = new Label(headerArea, SWT.NONE);
			headlineLabel.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, false).build());
			headlineLabel.setText(headline);
		}
		// Icon and status appear only for non-empty status text. In connect mode the text sits in
		// a nested group so the error summary and step area stack under it beside the icon.
		if(statusText.isEmpty() == false)
		{
			iconLabel = new Label(headerArea, SWT.NONE);
			iconLabel.setImage(getIconImage());
			iconLabel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).build());
			contentComposite = connectMode ? createConnectingGroup(headerArea) : headerArea;
			connectingLabel = new Label(contentComposite, SWT.WRAP);
			connectingLabel.setText(statusText);
			connectingLabel.setLayoutData(createConnectingLayoutData().build());
		}
		// Connect mode shows a spinner with the current step. Other modes show an indeterminate
		// progress bar instead.
		if(connectMode)
		{
			createErrorSummaryLabel(getContentParent(headerArea));
			createStepArea(getContentParent(container));
		}
		else
		{
			createProgressArea(container);
		}
		createDetailsArea(container);
		container.layout();
		return container;
	}

	/**
	 * Single-column group with 10 pixels between rows, placed in the header's second column.
	 */
	private Composite createConnectingGroup(Composite headerArea)
	{
		Composite group = new Composite(headerArea, SWT.NONE);
		group.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		group.setLayout(GridLayoutBuilder.create().spacing(0, 10).build());
		return group;
	}

	/**
	 * Falls back to the given parent when no content group was built, which happens when
	 * statusText is empty.
	 */
	private Composite getContentParent(Composite headerArea)
	{
		return contentComposite == null ? headerArea : contentComposite;
	}

	private GridDataBuilder createConnectingLayoutData()
	{
		GridDataBuilder connectingLayoutData = GridDataBuilder.create().grab(true, false);
		if(connectMode)
		{
			connectingLayoutData.hint(CONNECT_DIALOG_WIDTH, SWT.DEFAULT);
		}
		return connectingLayoutData;
	}

	/**
	 * The summary label starts hidden and excluded from layout, and is shown only when
	 * setErrorSummary gets non-blank text. Placed directly in the two-column header grid, it spans
	 * both columns to take a full row.
	 */
	private void createErrorSummaryLabel(Composite parent)
	{
		errorSummaryLabel = new Label(parent, SWT.WRAP);
		GridDataBuilder builder = createConnectingLayoutData().exclude(true);
		if(contentComposite == null)
		{
			builder.span(2, 1);
		}
		errorSummaryLabel.setLayoutData(builder.build());
		errorSummaryLabel.setVisible(false);
		AccessibilityUtil.addName(errorSummaryLabel, "CONNECTING_ERROR_SUMMARY_LABEL");
	}

	private void createProgressArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		composite.setLayout(GridLayoutBuilder.create().spacing(10, 10).build());

		Composite progressComposite = new Composite(composite, SWT.NONE);
		progressComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		// A StackLayout lets replaceProgressBar swap the indeterminate bar for a full smooth one
		// without rebuilding the layout.
		progressStack = new StackLayout();
		progressComposite.setLayout(progressStack);
		progressBar = new ProgressBar(progressComposite, SWT.INDETERMINATE);
		progressStack.topControl = progressBar;
	}

	/**
	 * Two columns: a title row spanning both, then the spinner beside the step label. The spinner
	 * runs from creation until a failure or replaceProgressBar stops it.
	 */
	private void createStepArea(Composite parent)
	{
		stepComposite = new Composite(parent, SWT.NONE);
		stepComposite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		stepComposite.setLayout(GridLayoutBuilder.create().numColumns(2).spacing(5, 0).build());
		Label currentStepTitleLabel = new Label(stepComposite, SWT.NONE);
		currentStepTitleLabel.setText("Current step:");
		currentStepTitleLabel.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, false).build());
		spinner = LoadingSpinner.create(stepComposite, SWT.NONE, SpinnerKind.Spinner16x16);
		spinner.start();
		currentStepLabel = new Label(stepComposite, SWT.NONE);
		currentStepLabel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).build());
	}

	/**
	 * Outside connect mode the current-step label sits below the progress bar here, since
	 * createStepArea is not called. The details sash holds the operation table and, later, one
	 * error text per failure.
	 */
	protected void createDetailsArea(Composite parent)
	{
		if(connectMode == false)
		{
			currentStepLabel = new Label(parent, SWT.NONE);
			currentStepLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		}

		createShowDetailsLabel(getContentParent(parent));

		detailsSash = new DetailsSash(parent, SWT.VERTICAL);
		// Preferred size is 560 by 200 pixels in connect mode and 700 by 300 otherwise.
		detailsSash.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).hint(getTableWidth(), getTableHeight()).build());

		TableLayoutHost tableArea = new TableLayoutHost(detailsSash, SWT.NONE);
		operationTable = (Table) ToolBarFinder.TABLE.create(tableArea);

		if(PlatformUtils.isWindows() && ThemeSettings.INSTANCE.isCustomTheme())
		{
			installTableRenderer();
		}

		TableColumn operationColumn = new TableColumn(operationTable, SWT.NONE);
		operationColumn.setText("Operation");

		TableColumn statusColumn = new TableColumn(operationTable, SWT.NONE);
		statusColumn.setText("Status");

		TableColumnLayout columnLayout = new TableColumnLayout();
		tableArea.setLayout(columnLayout);

		// Column weights split the table width 75 to 25 between operation and status.
		columnLayout.setColumnData(operationColumn, new ColumnWeightData(75));
		columnLayout.setColumnData(statusColumn, new ColumnWeightData(25));

		if(PlatformUtils.isLinux())
		{
			TableViewer tableViewer = new TableViewer(operationTable);
			new TableViewerColumn(tableViewer, operationColumn).setLabelProvider(SwtUtils.adaptLabelProvider(new ColumnLabelProvider()));
			new TableViewerColumn(tableViewer, statusColumn).setLabelProvider(SwtUtils.adaptLabelProvider(new ColumnLabelProvider()));
		}
	}

	private int getTableWidth()
	{
		return connectMode ? CONNECT_TABLE_WIDTH : DEFAULT_TABLE_WIDTH;
	}

	private int getTableHeight()
	{
		return connectMode ? CONNECT_TABLE_HEIGHT : DEFAULT_TABLE_HEIGHT;
	}

	/**
	 * Clicks go to DetailsToggleListener. In connect mode without showDetails the toggle is hidden
	 * until there are failure details to show.
	 */
	private void createShowDetailsLabel(Composite parent)
	{
		showDetailsLabel = new Label(parent, SWT.NONE);
		showDetailsLabel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).build());
		showDetailsLabel.setText(ProgressTrackerDialog.SHOW_DETAILS_TEXT);
		showDetailsLabel.setCursor(showDetailsLabel.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		showDetailsLabel.addMouseListener(new DetailsToggleListener(this));
		if((connectMode == true) && (showDetails == false))
		{
			setShowDetailsVisible(false);
		}
	}

	/**
	 * Only used for a custom theme on Windows. EraseItem clears the FOREGROUND bit so the native
	 * text is not drawn, and PaintItem draws it instead.
	 */
	private void installTableRenderer()
	{
		operationTable.addListener(SWT.EraseItem, event -> {
			// The text is drawn by the PaintItem listener below
			event.detail &= ~SWT.FOREGROUND;
		});

		operationTable.addListener(SWT.PaintItem, event -> {
			TableItem item = (TableItem) event.item;

			// For selected rows the selection text color is used, and the SELECTED bit is cleared
			// from the event.
			if((event.detail & SWT.SELECTED) != 0)
			{
				// Use the selection text color for selected rows
				Color selectionForeground = item.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
				event.gc.setForeground(selectionForeground);
				event.detail &= ~SWT.SELECTED;
			}

			String text = item.getText(event.index);
			Image image = item.getImage(event.index);
			// Centers the text vertically. For example, a 20-pixel row with 14-pixel-high text
			// gives an offset of 3.
			int textY = (event.height - event.gc.textExtent(text).y) / 2;
			int textOffset = 5;

			// With an image, the image is drawn one pixel below the cell top and the text starts
			// 25 pixels in instead of 5.
			if(image != null)
			{
				// Draw image one pixel below the cell top
				event.gc.drawImage(image, event.x, event.y + 1);
				textOffset = 25;
			}

			event.gc.drawText(text, event.x + textOffset, event.y + textY, true);
		});
	}

	/**
	 * Must run after createDialogArea, since it dereferences the toggle label and the sash.
	 * Outside connect mode the current-step label shows only while the table is hidden. The layout
	 * is redone before resizing so the new size reflects the change.
	 */
	protected void setDetailsVisible(boolean visible)
	{
		showDetailsLabel.setText(visible ? HIDE_DETAILS_TEXT : SHOW_DETAILS_TEXT);

		GridData sashData = ((GridData) detailsSash.getLayoutData());
		sashData.exclude = false == visible;
		detailsSash.setVisible(visible);
		if(connectMode == false)
		{
			((GridData) currentStepLabel.getLayoutData()).exclude = visible;
			currentStepLabel.setVisible(visible == false);
		}
		detailsSash.getParent().layout(true, true);

		resizeToContent();
	}

	/**
	 * A second call only logs and returns -1. The processor thread starts before super.open so
	 * entries queued earlier are rendered as soon as the dialog is up.
	 */
	@Override
	public int open()
	{
		if(this.opened)
		{
			Logger.warn("Already open or opening");
			return -1;
		}
		this.opened = true;
		// This only warns. The reference is replaced and the older thread keeps running.
		if(processorThread != null)
		{
			Logger.warn("Thread already exists");
		}
		processorThread = new ProgressThread(this, this::processProgress, "ProgressTrackerDialog.ProgressProcessor");

		processorThread.start();
		int val = super.open();
		// When blocking, this runs after the dialog closes. When auto-opened without blocking it
		// runs at once, and the interrupt only aborts the current take(), because the loop keeps
		// going while running is true.
		if(processorThread != null)
		{
			processorThread.interrupt();
		}
		return val;
	}

	/**
	 * Loops until a finished entry arrives, running is cleared, or SWT throws. syncExec makes this
	 * thread wait until each entry is rendered on the UI thread, so entries appear in queue order.
	 */
	private void processProgress()
	{
		do
		{
			try
			{
				ProgressEntry entry = progressQueue.getQueue().take();

				// A finished entry closes the dialog and ends the loop without rendering anything.
				if(entry.finished == true)
				{
					close();
					break;
				}

				Display.getDefault().syncExec(() -> {
					// Entries taken before the dialog opened are dropped, because opened is still
					// false.
					if(opened)
					{
						showEntry(entry);
					}
				});
			}
			catch(SWTException e)
			{
				break;
			}
			catch(InterruptedException e)
			{
			}
		} while(running);
		// Cleared on exit so open()'s later interrupt has no thread to target.
		processorThread = null;
	}

	/**
	 * Order matters: the row and current-step text come first, then failure details, then a resize
	 * to fit any new widgets. The step is recorded last so the AI prompt built during the failure
	 * step does not yet include it.
	 */
	private void showEntry(ProgressEntry progress)
	{
		if(SwtUtils.isDisposed(operationTable))
		{
			return;
		}

		TableItem item = getItemFor(progress);
		if(item == null)
		{
			return;
		}

		updateItem(item, progress);
		updateCurrentStep(progress);
		showFailureDetails(progress);

		resizeToContent();

		recordStep(progress);
	}

	/**
	 * Creates one row per new entry, appended at the bottom. It returns null when the stored row
	 * was disposed, so later updates for that entry are skipped.
	 */
	private TableItem getItemFor(ProgressEntry progress)
	{
		TableItem item = (TableItem) itemsByEntry.get(progress);

		if(item == null)
		{
			item = new TableItem(operationTable, SWT.NULL);
			itemsByEntry.put(progress, item);
		}
		else if(item.isDisposed())
		{
			return null;
		}

		return item;
	}

	private void updateItem(TableItem item, ProgressEntry progress)
	{
		item.setText(0, progress.name);
		item.setForeground(0, Theme.getColor("text", getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK)));
		setStatusColumn(item, progress);

		// Selecting the row keeps the latest update highlighted.
		operationTable.setSelection(item);
	}

	/**
	 * A null success means the step is still running. Ignored outcomes show "n/a" in gray, with a
	 * lighter gray on dark themes, whether the step succeeded or failed. Theme colors fall back to
	 * the given system colors.
	 */
	private void setStatusColumn(TableItem item, ProgressEntry progress)
	{
		if(progress.success == null)
		{
			item.setForeground(1, Theme.getColor("progress-tracker-in-progress", Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE)));
			item.setText(1, "In progress");
		}
		else if(progress.success)
		{
			if(progress.ignored)
			{
				item.setForeground(1, ThemeSettings.INSTANCE.isDarkTheme() ? getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY) : getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				item.setText(1, "n/a");
			}
			else
			{
				item.setForeground(1, Theme.getColor("progress-tracker-ok", Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN)));
				item.setText(1, "OK");
			}
		}
		else
		{
			if(progress.ignored)
			{
				item.setForeground(1, ThemeSettings.INSTANCE.isDarkTheme() ? getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY) : getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				item.setText(1, "n/a");
			}
			else
			{
				item.setForeground(1, Theme.getColor("progress-tracker-failed", Display.getCurrent().getSystemColor(SWT.COLOR_RED)));
				item.setText(1, "Failed");
			}
		}
	}

	/**
	 * Running and successful steps both show "name  ...". Only an explicit Boolean.FALSE shows
	 * "FAILED: name".
	 */
	private void updateCurrentStep(ProgressEntry progress)
	{
		if(progress.success != Boolean.FALSE)
		{
			currentStepLabel.setText(progress.name + "  ...");
		}
		else
		{
			String failedStep = "FAILED: " + progress.name;
			currentStepLabel.setText(failedStep);
		}
	}

	/**
	 * Does nothing when the toggle label is gone. Hiding also excludes it from the layout so it
	 * leaves no gap.
	 */
	private void setShowDetailsVisible(boolean visible)
	{
		if(SwtUtils.isDisposed(showDetailsLabel))
		{
			return;
		}
		((GridData) showDetailsLabel.getLayoutData()).exclude = visible == false;
		showDetailsLabel.setVisible(visible);
	}

	/**
	 * Entries without a failure, and ignored failures, are skipped entirely. A non-blank detail
	 * goes into the entry's error text and reveals the toggle. The last failure is then stored
	 * before the AI button update, because the prompt is built from it.
	 */
	private void showFailureDetails(ProgressEntry progress)
	{
		if(progress.failure == null || progress.ignored)
		{
			return;
		}

		Logger.error(progress.failure, "Update is {0}", progress);

		ErrorInfo info = toErrorInfo(progress.failure);
		String detail = info.getDetails();
		if(StringUtils.isNotBlank(detail))
		{
			Text errorText = getOrCreateErrorText(progress);
			errorText.setText(detail);

			// offer the details toggle now that there is something to show
			setShowDetailsVisible(true);
		}

		this.lastEntry = progress;
		this.lastDetail = detail;
		updateAiHelperButton();
		handleConnectFailure(progress.failure, info);
		replaceProgressBar();
	}

	/**
	 * Each new text is added to the details sash. Outside connect mode the last sash weight is
	 * doubled, for example [50, 50] becomes [50, 100].
	 */
	private Text getOrCreateErrorText(ProgressEntry entry)
	{
		Text errorText = (Text) errorTexts.get(entry);
		if(errorText != null)
		{
			return errorText;
		}
		errorText = new Text(detailsSash, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		errorText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		if(connectMode)
		{
			AccessibilityUtil.addName(errorText, "CONNECTING_ERROR_DETAILS_TEXT");
		}
		if(!connectMode)
		{
			int[] weights = detailsSash.getWeights();
			weights[weights.length - 1] = weights[weights.length - 1] * 2;
			detailsSash.setWeights(weights);
		}
		errorTexts.put(entry, errorText);
		return errorText;
	}

	/**
	 * Connect mode runs the full analysis. Otherwise a ConnectionError's message is used as the
	 * details, and other failures get their appended error detail.
	 */
	private ErrorInfo toErrorInfo(Throwable failure)
	{
		if(connectMode)
		{
			return analyzeError(failure);
		}
		if(failure instanceof ConnectionError)
		{
			return new ErrorInfo("", failure.getMessage());
		}
		return new ErrorInfo("", ThrowableUtils.appendErrorDetail("", failure));
	}

	/**
	 * Known errors keep the plain split message. Otherwise a stack trace embedded in the message
	 * is split out. If that yields no details, the trimmed cause description is used, or the raw
	 * details when the cause gives nothing. A null failure is allowed here.
	 */
	static ErrorInfo analyzeError(Throwable failure)
	{
		ErrorInfo rawInfo = ThrowableUtils.splitErrorMessage("", failure);
		if(ThrowableUtils.isKnownError(failure))
		{
			return rawInfo;
		}
		ErrorInfo analyzedInfo = ThrowableUtils.splitStacktrace(rawInfo.getMessage());
		if(analyzedInfo.getDetails().isEmpty() == false)
		{
			return analyzedInfo;
		}
		String causeMessage = ThrowableUtils.describeTrimmed((failure == null) ? null : failure.getCause());
		return new ErrorInfo(analyzedInfo.getMessage(),
				causeMessage.isEmpty() ? rawInfo.getDetails() : causeMessage);
	}

	/**
	 * Only a ConnectionError in connect mode switches the dialog to its failure view: failure
	 * title and icon, summary, hidden step area, visible details toggle and failure buttons.
	 */
	private void handleConnectFailure(Throwable failure, ErrorInfo info)
	{
		if((connectMode == true) && (isConnectFailure(failure) == true))
		{
			resetConnectingTitle();
			if(SwtUtils.isDisposed(iconLabel) == false)
			{
				iconLabel.setImage(IconRegistry.getImage(IconKey.ConnectFailureBig));
			}
			setErrorSummary(info.getSummary());
			hideProgress();
			setShowDetailsVisible(true);
			updateButtonsAfterFailure();
			resizeToContent();
		}
	}

	/**
	 * Does nothing until setConnection has provided the connection messages.
	 */
	private void resetConnectingTitle()
	{
		if(connection == null)
		{
			return;
		}
		setTitle(connectionMessages.getFailureTitle());
		if(SwtUtils.isDisposed(connectingLabel) == false)
		{
			connectingLabel.setText(connectionMessages.getFailureText());
		}
	}

	/**
	 * A blank summary leaves the label hidden and excluded from layout.
	 */
	private void setErrorSummary(String summary)
	{
		if((SwtUtils.isDisposed(errorSummaryLabel) == true) || (StringUtils.isBlank(summary) == true))
		{
			return;
		}
		errorSummaryLabel.setText(summary);
		((GridData) errorSummaryLabel.getLayoutData()).exclude = false;
		errorSummaryLabel.setVisible(true);
	}

	/**
	 * Stops the spinner even when the step area is already gone, then hides and excludes the step
	 * area.
	 */
	private void hideProgress()
	{
		stopSpinner();
		if(SwtUtils.isDisposed(stepComposite) == true)
		{
			return;
		}
		((GridData) stepComposite.getLayoutData()).exclude = true;
		stepComposite.setVisible(false);
	}

	private void stopSpinner()
	{
		if(SwtUtils.isDisposed(spinner) == false)
		{
			spinner.stop();
		}
	}

	/**
	 * After a failure OK becomes the way to dismiss the dialog, Cancel is disabled, and Edit or
	 * Copy becomes usable.
	 */
	private void updateButtonsAfterFailure()
	{
		SwtUtils.setEnabled(getButton(IDialogConstants.OK_ID), true);
		SwtUtils.setEnabled(getButton(IDialogConstants.CANCEL_ID), false);
		SwtUtils.setEnabled(copyOrEditButton, true);
	}

	/**
	 * The conditions are checked again on the UI thread, because ready or opened may change before
	 * the async runnable runs. Opening without blocking lets that runnable return to the event
	 * loop. The step is queued either way.
	 */
	@Override
	public void startStep(String name)
	{
		if(autoOpen && ready == false && opened == false)
		{
			Display.getDefault().asyncExec(() -> {
				if(autoOpen && ready == false && opened == false && AppWindow.getInstance().isIdle())
				{
					setBlockOnOpen(false);
					open();
					// bring the dialog to the front
					SwtUtils.bringToFront(getShell());
				}
			});
		}
		this.progressQueue.startStep(name);
	}

	@Override
	public void endStep(String name, boolean value, Throwable failure, boolean ignoreFailure)
	{
		this.progressQueue.endStep(name, value, failure, ignoreFailure);
	}

	@Override
	public String getCurrentStep()
	{
		return this.progressQueue.getCurrentStep();
	}

	/**
	 * The queue is told to finish first. The UI work runs asynchronously, either closing the
	 * dialog or, if it is open and not yet closed, enabling OK and showing a full bar.
	 */
	@Override
	public void finish()
	{
		this.completed = true;
		progressQueue.finish();
		Display.getDefault().asyncExec(() -> {

			if(closeWhenDone)
			{
				// close the dialog immediately
				close();
			}
			else if(ready == false && opened == true)
			{
				// enable the OK button and replace the progress bar with a completed one
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				replaceProgressBar();
			}
		});
	}

	/**
	 * The new bar is created from the old bar's parent before the old one is disposed. Selecting
	 * the maximum shows the bar as complete. Without a live bar, only the spinner is stopped.
	 */
	private void replaceProgressBar()
	{
		if(SwtUtils.isDisposed(progressBar))
		{
			stopSpinner();
			return;
		}
		progressBar = new ProgressBar(progressBar.getParent(), SWT.SMOOTH);
		progressStack.topControl.dispose();
		progressStack.topControl = progressBar;
		progressBar.setSelection(progressBar.getMaximum());
	}

	/**
	 * AiHelperDecision decides from the prompt and the two availability flags. Telemetry records
	 * the classification of the last failure, or of null when none was seen, before the chat
	 * opens. The dialog may then close without running its close actions.
	 */
	final void explainWithAiHelper()
	{
		String prompt = buildAiHelperPrompt();
		AiHelperDecision decision = AiHelperDecision.decide(prompt, aiHelperAllowed, isAiHelperAvailable());
		if(decision.shouldExplain())
		{
			ErrorClassification classification = ErrorClassifier.classify((lastEntry != null) ? lastEntry.failure : null);
			TelemetryReporter.INSTANCE.logAiHelperGlobalConnectionErrorExplanationClicked(
					classification.getCategory(), classification.getSubcategory(), classification.getOrigin());
			sendToAiHelper(prompt);
		}
		if(decision.shouldClose())
		{
			closing = true;
			close();
		}
	}

	private boolean isAiHelperAvailable()
	{
		return FeatureFlag.AI_HELPER_GLOBAL.isEnabled() && AppWindow.getInstance() != null;
	}

	/**
	 * In connect mode the button is only enabled or disabled. Elsewhere it is shown or hidden, and
	 * the layout is redone only when its visibility actually changes.
	 */
	private void updateAiHelperButton()
	{
		if((askAiButton == null) || askAiButton.isDisposed())
		{
			return;
		}
		boolean enabled = isAiHelperAvailable() && StringUtils.isNotBlank(buildAiHelperPrompt());
		if(connectMode)
		{
			askAiButton.setEnabled(enabled);
			return;
		}
		if(askAiButton.getVisible() == enabled)
		{
			return;
		}
		askAiButton.setVisible(enabled);
		((GridData) askAiButton.getLayoutData()).exclude = (enabled == false);
		askAiButton.getParent().layout(true, true);
	}

	/**
	 * Returns an empty prompt until a failure has been recorded, which keeps the AI button
	 * disabled. For example, a step named "open tunnel" gives the headline "Failed to open
	 * tunnel". This ErrorInfo is the connection-package type, not app.utils.ErrorInfo.
	 */
	private String buildAiHelperPrompt()
	{
		if((lastEntry == null) || (lastEntry.failure == null))
		{
			return "";
		}
		String operation = Strings.isNullOrEmpty(lastEntry.name) ? "Operation failed" : lastEntry.name;
		String headline = Strings.isNullOrEmpty(lastEntry.name) ? "A tracked operation failed" : "Failed to " + lastEntry.name;
		return ErrorReportFormatter.format(new t3.utils.gui.connection.ErrorInfo(operation, headline,
				Strings.nullToEmpty(lastDetail), lastEntry.failure, getPayloadOrDefault()));
	}

	/**
	 * Blank prompts and a missing main window are ignored silently.
	 */
	private void sendToAiHelper(String prompt)
	{
		if(StringUtils.isBlank(prompt))
		{
			return;
		}
		AppWindow appWindow = AppWindow.getInstance();
		if(appWindow == null)
		{
			return;
		}
		appWindow.openChat(new AiHelperMessage(prompt, "connection_failure"));
	}

	/**
	 * Any Throwable from the supplier is logged and replaced by an empty context, so a prompt can
	 * still be built. The recorded steps are appended on every path.
	 */
	private ErrorContext getPayloadOrDefault()
	{
		if(payloadSupplier == null)
		{
			return appendSteps(ErrorContext.empty());
		}
		try
		{
			ErrorContext payload = payloadSupplier.payload();
			return appendSteps((payload == null) ? ErrorContext.empty() : payload);
		}
		catch(Throwable t)
		{
			Logger.warn(t);
			return appendSteps(ErrorContext.empty());
		}
	}

	/**
	 * Steps without a name are not recorded. The list lock is shared with buildStepLines.
	 */
	private void recordStep(ProgressEntry entry)
	{
		if((entry == null) || StringUtils.isBlank(entry.name))
		{
			return;
		}
		synchronized(steps)
		{
			StepRecord record = getOrCreateStep(entry.name);
			record.status = describeStatus(entry);
			record.detail = firstLineOfError(entry);

			trimSteps();
		}
	}

	/**
	 * Reuses the last record only while it is the same operation and still "In progress". So a
	 * start followed by an end of "Connect" updates one record, while a later retry of "Connect"
	 * adds a new one.
	 */
	private StepRecord getOrCreateStep(String operation)
	{
		StepRecord last = steps.peekLast();

		if(last == null)
		{
			return createStep(operation);
		}
		if(last.operation.equals(operation) && "In progress".equals(last.status))
		{
			return last;
		}
		return createStep(operation);
	}

	private StepRecord createStep(String operation)
	{
		StepRecord record = new StepRecord(operation);
		steps.add(record);
		return record;
	}

	/**
	 * Drops the oldest records beyond eight. A ninth step removes the first one, and numbering
	 * restarts from 1 when the lines are built.
	 */
	private void trimSteps()
	{
		while(steps.size() > MAX_STEPS)
		{
			steps.removeFirst();
		}
	}

	/**
	 * The "In progress" string must match the one getOrCreateStep compares against, or start and
	 * end of a step become separate records.
	 */
	private String describeStatus(ProgressEntry entry)
	{
		if(entry.success == null)
		{
			return "In progress";
		}
		else if(entry.success)
		{
			return Boolean.TRUE.equals(entry.ignored) ? "n/a (ignored)" : "OK";
		}
		else
		{
			return Boolean.TRUE.equals(entry.ignored) ? "n/a (ignored failure)" : "Failed";
		}
	}

	/**
	 * Keeps only the first line of the message, so "timeout\nat ..." becomes "timeout". Blank
	 * messages yield null and no detail is shown.
	 */
	private String firstLineOfError(ProgressEntry entry)
	{
		if(entry.failure == null)
		{
			return null;
		}

		String message = entry.failure.getMessage();
		if(StringUtils.isBlank(message))
		{
			return null;
		}

		return StringUtils.substringBefore(message, "\n");
	}

	/**
	 * Context fields are copied into a fresh builder because the step lines are added as extra
	 * tags after the base tags. With no steps the base is returned unchanged.
	 */
	private ErrorContext appendSteps(ErrorContext base)
	{
		List<String> stepLines = buildStepLines();
		if(stepLines.isEmpty())
		{
			return base;
		}

		ConnectionInfoBuilder builder = ErrorContext.builder();

		// keep info fields
		base.getQueryText().ifPresent(builder::setQueryText);
		for(Map.Entry<String, String> entry : base.getOptions().entrySet())
		{
			builder.addOption(entry.getKey(), entry.getValue());
		}
		for(String tag : base.getTags())
		{
			builder.addTag(tag);
		}

		// add the recorded steps
		for(String line : stepLines)
		{
			builder.addTag(line);
		}

		return builder.build();
	}

	/**
	 * Each line reads like "Step 1: Connect → Failed (timeout)". The status and detail parts are
	 * omitted when blank.
	 */
	private List<String> buildStepLines()
	{
		List<String> lines = new ArrayList<>();

		synchronized(steps)
		{
			int index = 1;

			for(StepRecord step : steps)
			{
				StringBuilder sb = new StringBuilder();

				sb.append("Step ").append(index++).append(": ").append(step.operation);

				if(StringUtils.isNotBlank(step.status))
				{
					sb.append(" \u2192 ").append(step.status);
				}

				if(StringUtils.isNotBlank(step.detail))
				{
					sb.append(" (").append(step.detail).append(")");
				}

				lines.add(sb.toString());
			}
		}

		return lines;
	}

	/**
	 * Read only inside finish's UI callback, so it can be changed until finish runs.
	 */
	public void setCloseWhenDone(boolean closeWhenDone)
	{
		this.closeWhenDone = closeWhenDone;
	}

	public void addDisposeHandler(DisposeAction handler)
	{
		disposeHandlers.add(handler);
	}

	/**
	 * Equal actions are stored once, and they run in the order they were added.
	 */
	public void addCloseAction(CloseAction action)
	{
		closeActions.add(action);
	}
}
