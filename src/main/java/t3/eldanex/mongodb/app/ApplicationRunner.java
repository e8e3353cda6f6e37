/*
 * Boots the desktop client on the calling thread, which becomes the SWT UI thread, then pumps the
 * event loop until the main shell is disposed and tears the application down. run() chains the
 * startup steps in a fixed order. Session state loading and the share service start on background
 * futures, and each future is joined before its result is needed. The display and main shell are
 * built before any window or dialog. The license and login checks block in modal dialogs after the
 * main window is shown. The static fields hold the UI thread, display, shell, window and service
 * hub so that shutdown, the SWT error handlers and the public helpers can reach them. runOffloaded
 * lets UI-thread callers wait on background work while events keep being dispatched.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.session.AccessManager;
import app.session.SessionManager;
import app.session.accessmanager.EndpointConfig;
import t3.common.error.handler.CrashHandler;
import t3.common.license.LicenseEntry;
import t3.common.license.TrialStatus;
import t3.common.license.impl.LicenseValidator;
import t3.common.license.trial.TrialEdition;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.WindowOpener;
import t3.eldanex.gui.activation.ActivationWizard;
import t3.eldanex.gui.activation.NoActiveLicenseDialog;
import eldanex.gui.chatGPT.AiHelperUtils;
import t3.eldanex.gui.notifications.push.PushNotificationService;
import t3.datasession.api.DataSession;
import t3.datasession.impl.DataSessionImpl;
import history.HistoryManager;
import history.HistoryPurger;
import t3.tasks.TaskScheduler;
import t3.history.store.db.pool.HistoryDatabase;
import t3.history.feature.HistoryFeature;
import t3.mcp.server.McpServerManager;
import t3.mongomcp.McpInstaller;
import t3.mongomcp.McpPaths;
import t3.monitoring.ErrorReporter;
import t3.monitoring.ResourceWatcher;
import app.scan.engine.Scanners;
import t3.sharing.ShareListener;
import t3.sharing.changes.ShareChangeHandler;
import t3.sharing.handlers.ShareInviteHandler;
import t3.sharing.handlers.ShareRequestHandler;
import t3.sharing.service.ShareService;
import app.utils.ActivationPolicy;
import app.utils.AppPaths;
import app.utils.BackgroundTask;
import app.utils.DocumentMessages;
import app.utils.FeatureFlag;
import app.utils.LicenseBootstrap;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import t3.utils.cleanup.OldBundleCleaner;
import app.utils.connman.ConnectionBinder;
import app.utils.connman.SecretStore;
import app.utils.connman.SqlConnectionManager;
import t3.utils.connman.version.ServerVersion;
import t3.utils.crash.CrashReporter;
import t3.utils.gui.FontUtil;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.dialogs.notifications.ProgressIndicator;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.dialogs.preferences.core.AppServices;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.crypto.MasterKey;
import t3.utils.gui.keystore.EncryptionPreferencePage;
import t3.utils.gui.license.LicenseManager;
import t3.utils.gui.license.LicenseStatus;
import t3.utils.gui.wizard.DialogBounds;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.state.StateManager;
import t3.utils.lifecycle.UpdateScheduler;
import t3.utils.online.updates.UpdateManager;
import t3.utils.security.EncryptionAlgorithm;
import t3.utils.security.windows.WindowManager;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.ai.AiConfig;
import t3.utils.settings.SessionSettings;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.monitor.NativeResourceMonitor;
import t3.utils.swt.tabs.TabItem;
import t3.utils.telemetry.FileTelemetry;
import t3.utils.logging.TelemetryReporter;
import t3.utils.telemetry.UsageStats;
import t3.utils.typescript.TypeScriptEngine;

/**
 * <p>Starts the application, runs the SWT event loop and shuts the application down again.
 */
public class ApplicationRunner {

	/**
	 * True while the activation wizard opened by showLicenseDialog is up; it is cleared in that
	 * method's finally block and read through isLicenseDialogOpen.
	 */
	private static boolean modalOpen;

	/**
	 * Created in initializeServices and disposed in shutdown.
	 */
	private static ServiceHub serviceHub;
	/**
	 * The thread that called run(); the default uncaught handler and runOffloaded compare against
	 * it to tell UI work from background work.
	 */
	private static Thread uiThread;
	/**
	 * Assigned by createDisplay, either from the debug monitor or as a plain Display.
	 */
	private static Display display;
	private static Shell mainShell;
	private static AppWindow mainWindow;
	/**
	 * Whether a saved layout existed when syncSessionState looked; it is read before restoreTabs
	 * runs in that method.
	 */
	private static boolean initialStateFlag;
	/**
	 * Becomes true only when syncSessionState found no saved layout and saved one; while it stays
	 * false, every call re-reads the saved-layout check.
	 */
	private static boolean stateFlagDone;

	private static final int exitCodeOk = 0;
	/** The version of the main window's layout; a saved layout of another version is reset. */
	private static final int layoutVersion = 1;
	/**
	 * 1_000 * 15L gives the shutdown watchdog 15 000 ms before it halts the JVM.
	 */
	private static final long shutdownTimeoutMs = 1_000 * 15L;

	static {
		// Registers the Bouncy Castle JCE provider when the class is loaded, so it is present
		// before run() starts any step.
		Security.addProvider(new BouncyCastleProvider());
		stateFlagDone = false;
	}

	/** Starts up the application and runs the event loop until the main shell is closed. */
	public static void run() {
		// Captured first, because the uncaught handler installed next and runOffloaded both decide
		// their behaviour by comparing against this thread.
		uiThread = Thread.currentThread();
		installUncaughtHandler();
		PermissionChecker.init();
		// State loading starts on a common-pool thread here and is joined after the startup
		// policies, so reading from disk overlaps with display and shell creation.
		CompletableFuture preloadStateFuture = restoreStateAsync();
		warmUpTypeScriptEngine();
		// The TypeScript engine is stopped as a shutdown task, registered right after its warm-up
		// was started.
		PermissionChecker.addShutdownTask(ApplicationRunner::shutDownTypeScriptEngine);
		configureAppName();
		ThemeSettings.INSTANCE.apply(AiSettingsChecker.getInstance().getThemeName());

		// A monitor is returned only in debug mode; otherwise it is null, and both
		// showResourceMonitor and shutdown check for that.
		final NativeResourceMonitor monitor = createDisplay();
		MasterKey.setPasswordPrompt(EncryptionPreferencePage::askMasterPassword);
		ThemeSettings.INSTANCE.attach(display);
		logDpi(display);
		forceCrashIfRequested();
		FontUtil.initialize();

		// The main shell exists before the license dialogs and the main window, which take it as
		// parent.
		mainShell = new Shell(display, SWT.SHELL_TRIM);
		WindowManager.register(mainShell);
		installMongoMcpServer();
		if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
			EndpointConfig.getInstance().resolveEndpoint();
		}
		applyStartupPolicies();
		// Blocks until restoreStateAsync has finished, before startStateManager and the main
		// window creation run.
		preloadStateFuture.join();
		setupEventHandlers();
		enableBusyIndicatorIfNeeded();
		// The share service starts in the background; initializeServices joins this future after
		// the main window is shown.
		CompletableFuture servicesFuture = startBackgroundServices();
		startStateManager();
		SecretStore.INSTANCE.loadSharedResourcesSettings();
		disableWebViewDialog();
		// Must exist before initializeServices, which hands it to the service hub and shows it.
		mainWindow = AppWindow.create(mainShell);
		ensureInstallationId();
		initializeServices(servicesFuture);
		showResourceMonitor(monitor);
		installErrorHandlers();
		prefetchAccessManagerConnections();
		checkEncryptionUpgrade();
		mainWindow.onStartup();
		checkExpiryWarning();
		startTelemetryServices();
		startUpdateChecks();
		System.setProperty("org.eclipse.swt.display.useSystemTheme", "false");
		startOldBundleCleaner();
		Logger.info("Application startup took " + (System.currentTimeMillis() - WorkbenchApp.startTimeMillis) + "ms");
		Scanners.preload(FeatureFlag.VIEWER_PII_MASKING::isEnabled);
		startOptionalFeatures();
		// Saved tasks with a schedule run inside the program from now on.
		TaskScheduler.INSTANCE.start();
		if (FeatureFlag.PUSH_NOTIFICATIONS.isEnabled()) PushNotificationService.start();
		// Blocks until the main shell is disposed; shutdown follows whether the loop ended
		// normally or through a caught Throwable.
		runEventLoop();
		shutdown(monitor);
	}

	/**
	 * Exceptions on the UI thread also go to the crash handler; those on every thread are logged
	 * with the thread name.
	 */
	private static void installUncaughtHandler() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (t == uiThread) CrashHandler.INSTANCE.handleCaughtException(e);
			Logger.error(e, "Uncaught exception on thread {}", t.getName());
		});
	}

	private static void configureAppName() {
		// On Windows a fixed dotted identifier is used as the app name; on other platforms the
		// name comes from the permission checker.
		if (PlatformUtils.isWindows()) Display.setAppName("AcmeLabs.AcmeWorkbench");
		else Display.setAppName(PermissionChecker.getAppName());
	}

	/**
	 * In debug mode the display is taken from a NativeResourceMonitor; otherwise a plain Display
	 * is created and the returned monitor is null.
	 */
	private static NativeResourceMonitor createDisplay() {
		NativeResourceMonitor monitor = null;
		if (PermissionChecker.isDebugMode()) {
			monitor = new NativeResourceMonitor();
			display = monitor.getDisplay();
		} else display = new Display();
		ThemeSettings.INSTANCE.attach(display);
		return monitor;
	}

	private static void forceCrashIfRequested() {
		// Throws during startup when the system property 3t.force-crash is exactly "true"; the
		// blank check keeps a missing property from reaching equals.
		if (StringUtils.isNotBlank(System.getProperty("3t.force-crash")) && System.getProperty("3t.force-crash").equals("true")) throw new RuntimeException("Forced RuntimeException");
	}

	private static void startAccessManager() {
		if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
			EndpointConfig.getInstance().resolveEndpoint();
		}
	}

	/**
	 * Returns early unless the access manager flag is on and a session is authenticated. The load
	 * runs on a common-pool thread. A failure is logged and leaves the tree as it is. On success
	 * the tree refresh is posted to the UI thread, and the null check covers a window that is not
	 * set.
	 */
	private static void prefetchAccessManagerConnections() {
		if (!FeatureFlag.ACCESS_MANAGER.isEnabled()) return;

		if (!SessionManager.getInstance().isAuthenticated()) return;

		CompletableFuture.runAsync(() -> {

			try {
				AccessManager.getInstance().loadConnections();
			} catch (Exception e) {
				Logger.error(e, "Failed to prefetch Access Manager connections at startup");
				return;
			}

			SwtUtils.runOnUi(() -> {
				if (null != mainWindow) {
					mainWindow.refreshTree(false);
				}
			});
		});
	}

	/**
	 * The spinner started here is stopped again by refreshLicenseStatus or by showLicenseDialog's
	 * finally block.
	 */
	private static void enableBusyIndicatorIfNeeded() {
		if (isLicenseActivationNeeded()) {
			ProgressIndicator.INSTANCE.setSpinning(true);
		}
	}

	/**
	 * The shutdown hook is registered at once, while start may still be running in the background.
	 */
	private static CompletableFuture startBackgroundServices() {
		CompletableFuture servicesFuture = CompletableFuture.runAsync(ShareService.INSTANCE::start);
		PermissionChecker.addShutdownTask(ShareService.INSTANCE::onApplicationShutdown);
		return servicesFuture;
	}

	/**
	 * Saved state is reset unless the session settings mark it pending; start follows in both
	 * cases, and stop is queued for shutdown.
	 */
	private static void startStateManager() {
		if (!SessionSettings.getInstance().isPending()) StateManager.getInstance().reset();
		StateManager.getInstance().start();
		PermissionChecker.addShutdownTask(StateManager.getInstance()::stop);
	}

	/**
	 * Any exception from the encryption check ends the process with exit code -1 instead of
	 * letting startup continue.
	 */
	private static void checkEncryptionUpgrade() {
		try {
			checkEncryption(display);
		} catch (Exception e) {
			Logger.error(e, "Unexpected exception while updating the encryption.");
			System.exit(-1);
		}
	}

	/**
	 * The scheduler is started before its task is set; stop is queued as a shutdown task.
	 */
	private static void startUpdateChecks() {
		UpdateScheduler.instance.start();
		UpdateScheduler.instance.setTask(UpdateManager.getInstance()::checkForUpdates);
		PermissionChecker.addShutdownTask(UpdateScheduler.instance::stop);
	}

	/**
	 * Each turn dispatches one event or sleeps until woken. A Throwable escaping dispatch goes to
	 * the crash handler and ends the loop, after which run() proceeds to shutdown.
	 */
	private static void runEventLoop() {
		try {
			while (!mainShell.isDisposed()) {
				pumpUiEvents();
			}
		} catch (Throwable e) {
			CrashHandler.getInstance().handleCaughtException(e);
		}
	}

	private static void shutdown(NativeResourceMonitor monitor) {
		// Halts the JVM if the graceful shutdown takes too long
		new Watchdog(shutdownTimeoutMs, () -> {
			Logger.warn("Graceful shutdown exceeded {} ms; forcing JVM termination.", shutdownTimeoutMs);
			Runtime.getRuntime().halt(exitCodeOk);
		}).start();
		// A monitor exists only in debug mode, so the null check covers the plain-display case.
		if (PermissionChecker.isDebugMode() && monitor != null) {
			monitor.stop();
			monitor.close();
		}
		// Releases the permission checker, then the service hub, then the display; System.exit
		// then ends the JVM with code 0 unless the watchdog halted it first.
		PermissionChecker.release();
		serviceHub.dispose();
		display.dispose();

		System.exit(exitCodeOk);
	}

	/**
	 * Error reporting is configured before it starts; the resource watcher's stop is queued for
	 * shutdown.
	 */
	private static void startTelemetryServices() {
		ErrorReporter.getInstance().configure();
		ErrorReporter.getInstance().start();
		ResourceWatcher.instance.start();
		PermissionChecker.addShutdownTask(ResourceWatcher.instance::stop);
	}

	/**
	 * On Windows this system property is set before AppWindow.create runs in run().
	 */
	private static void disableWebViewDialog() {
		if (PlatformUtils.isWindows()) {
			System.setProperty("org.eclipse.swt.browser.DisableWebViewUnavailableDialog", "true");
		}
	}

	/**
	 * Order matters here. The service hub needs the main window. The window is shown before
	 * refreshLicenseStatus, whose dialog is positioned from the window's bounds. The share service
	 * future is joined before the license status is refreshed. The connection manager is bound
	 * only after the license checks return.
	 */
	private static void initializeServices(CompletableFuture servicesFuture) {
		AiConfig.getInstance().load();
		serviceHub = new ServiceHub(mainWindow);
		LicenseBootstrap.initialize();
		serviceHub.start();
		mainWindow.show();
		startLocalMcpServer();
		servicesFuture.join();
		refreshLicenseStatus();
		initializeTelemetry();
		AppServices.getInstance().initialize();
		SqlConnectionManager connectionManager = serviceHub.getConnectionManager();
		ConnectionBinder.bind(connectionManager);
		DataSession dataSession = new DataSessionImpl(connectionManager);
		// The data session's callback reapplies the window open settings to the main window and
		// shell.
		dataSession.setCallback(() -> WindowOpener.applyOpenSettings(mainWindow, AppWindow.getShell()));
		mainWindow.attachDataSession(dataSession);
		Logger.info("DPI resolution:  " + Display.getDefault().getDPI().y);
		// JFace status logging goes to tinylog: warnings and errors are forwarded with their
		// exception, and other severities are dropped.
		Policy.setLog(status -> {
			switch (status.getSeverity()) {
			case IStatus.WARNING:
				Logger.warn(status.getException(), status.getMessage());
				break;
			case IStatus.ERROR:
				Logger.error(status.getException(), status.getMessage());
				break;
			}
		});
	}

	/**
	 * Both SWT handlers pass the error to the crash handler and dispose the main shell, which ends
	 * runEventLoop. The error handler first disposes the selected tab and releases the permission
	 * checker; the runtime exception handler marks the window busy instead.
	 */
	private static void installErrorHandlers() {
		display.setErrorHandler(e -> {
			final TabItem ti = mainWindow.getTabFolder().getSelectedItem();
			if (ti != null && !ti.isDisposed()) {
				ti.dispose();
			}
			PermissionChecker.release();
			CrashHandler.getInstance().handleCaughtException(e);
			AppWindow.getShell().dispose();
		});
		display.setRuntimeExceptionHandler(e -> {
			CrashHandler.getInstance().handleCaughtException(e);
			mainWindow.setBusy(true);
			AppWindow.getShell().dispose();
		});
	}

	/**
	 * Skipped where isMongoMcpSupported is false; install failures are logged and startup
	 * continues.
	 */
	private static void installMongoMcpServer() {
		if (!isMongoMcpSupported()) return;
		try {
			String installDir = McpPaths.getInstallDir();
			new McpInstaller(installDir).install();
		} catch (Exception e) {
			Logger.error(e, "Mongo MCP server installation failed: {}", e.getMessage());
		}
	}

	/**
	 * Checks the server on a named background thread and logs its URL when the manager reports it
	 * running; failures are logged without involving the UI.
	 */
	private static void startLocalMcpServer() {
		if (AiHelperUtils.isMcpServerAvailable()) {
			new BackgroundTask(() -> {
				try {
					if (McpServerManager.getInstance().isRunning()) {
						Logger.info("Local MCP server started on {}", McpServerManager.getInstance().getUrl());
					}
				} catch (Exception e) {
					Logger.error(e, "Failed to start local MCP server");
				}
			}, "MCP-Server-Startup").start();
		}
	}

	private static boolean isMongoMcpSupported() {
		// Needs the installer to report support and the platform to be aarch64 or Windows.
		return McpInstaller.isSupported() && (PlatformUtils.isAarch64() || PlatformUtils.isWindows());
	}

	/**
	 * Shows the monitor in debug mode only, when a monitor exists and the
	 * showSwtNativeResourceMonitor property is set; it is opened on the UI thread with the single
	 * "t3." prefix.
	 */
	private static void showResourceMonitor(NativeResourceMonitor monitor) {
		if (PermissionChecker.isDebugMode()) {
			final NativeResourceMonitor monitorCopy = monitor;
			if (monitorCopy != null && System.getProperty("showSwtNativeResourceMonitor") != null) {
				SwtUtils.runOnUi(() -> monitorCopy.show(AppWindow.getShell(), Collections.singleton("t3.")));
			}
		}
	}

	/**
	 * Registers the four sharing handlers before startBackgroundServices starts the share service.
	 */
	private static void setupEventHandlers() {
		ShareRequestHandler.INSTANCE.setupEventHandler();
		ShareInviteHandler.INSTANCE.setupEventHandler();
		ShareListener.INSTANCE.setupEventHandler();
		ShareChangeHandler.INSTANCE.setupEventHandler();
	}

	/**
	 * <p>Restores the saved state of the last session in the background.
	 */
	private static CompletableFuture restoreStateAsync() {
		return CompletableFuture.runAsync(() -> {
			// Debug mode reads a separate state.debug file, so debug runs and normal runs keep
			// apart state.
			Path path = AppPaths.resolve(PermissionChecker.isDebugMode() ? "state.debug" : "state");
			StopWatch sw = StopWatch.createStarted();
			StateManager.load(path);
			// The load runs on a pool thread, so the error dialog is posted to the UI thread; the
			// timing is logged in either case.
			if (StateManager.getInstance().hasRestoreError()) {
				SwtUtils.runOnUi(() -> MessageDialog.openError(AppWindow.getShell(),
						"Could not restore last session",
						"Acme Workbench failed to read the saved state of your last session. This has most probably been caused by Acme Workbench not terminating normally. Please excuse the inconvenience."));
			}
			sw.stop();
			Logger.debug("Initializing state took {} ms", sw.getTime(TimeUnit.MILLISECONDS));
		});
	}

	/**
	 * <p>Purges and starts the <b>Collection&nbsp;History</b> if it is enabled.
	 */
	private static void startOptionalFeatures() {
		if (!HistoryFeature.isEnabled()) return;
		// Purging runs asynchronously and the history manager starts after it completes. The size
		// warning and the three panel handler registrations run right away on the calling thread.
		new HistoryPurger().purgeAsync().thenRun(() -> new HistoryManager().start());
		showCollectionHistoryWarning();
		EncryptionPreferencePage.register(new HistoryPanelHandler());
		EncryptionPreferencePage.register(new QueryPanelHandler());
		EncryptionPreferencePage.register(new SearchPanelHandler());
	}

	/**
	 * Runs three license steps in order: apply the stored state, set the check timeout and
	 * refresh, then force a recheck when a renewal is due.
	 */
	private static void applyStartupPolicies() {
		applyLicenseState();
		configureLicenseCheck();
		handleTrialReset();
	}

	private static void applyLicenseState() {
		// An active trial or a pending license is acted on only without an override; in every
		// other case, including any override, the stored license key is copied into the settings
		// and saved.
		if (PermissionChecker.isTrialActive() && !PermissionChecker.isOverride()) {
			PermissionChecker.startTrial();
		} else if (PermissionChecker.isLicensePending() && !PermissionChecker.isOverride()) {
			LicenseValidator v = new LicenseValidator(PermissionChecker.getLicenseKey());
			// A pending key is activated only when the validator accepts it; otherwise nothing
			// changes here.
			if (v.isValid()) PermissionChecker.activateLicense();
		} else {
			AiSettingsChecker.getInstance().setLicenseKey(PermissionChecker.getLicenseKey());
			AiSettingsChecker.getInstance().save();
		}
	}

	private static void configureLicenseCheck() {
		// 10 000 ms while no license is loaded and 4 000 ms once one is, followed by a refresh in
		// both cases.
		if (!PermissionChecker.isLicenseLoaded()) {
			AppServices.getInstance().setTimeout(10_000);
		} else {
			AppServices.getInstance().setTimeout(4_000);
		}
		PermissionChecker.refresh();
	}

	private static void handleTrialReset() {
		// The checked flag is cleared and the checker refreshed again only when no license is
		// loaded and a renewal is due.
		if (!PermissionChecker.isLicenseLoaded()) {
			if (PermissionChecker.isRenewalDue()) {
				PermissionChecker.setLicenseChecked(false);
				PermissionChecker.refresh();
			}
		}
	}

	private static void checkEncryption(Display display) {
		// Only settings still on AES-CBC get the prompt. Button index 0 switches the setting to
		// AES-GCM, and the other choice exits with -1.
		if (AiSettingsChecker.getInstance().getEncryptionAlgorithm().equals(EncryptionAlgorithm.AES_CBC)) {
			if (MessageDialogs.showChoice(display.getActiveShell(), "Encryption", "To ensure your passwords and incremental execution states are securely stored, we have updated our encryption algorithm. Once updated, you will not be able to use them if you install version 2023.2 of Acme Workbench or older.\n\n" +
					"So that your data will be protected with our newest security encryption, you must update now to use Acme Workbench.", 2, new String[] { " Update encryption and continue ", "Exit Acme Workbench" }, 0) == 0) {
				AiSettingsChecker.getInstance().setEncryptionAlgorithm(EncryptionAlgorithm.AES_GCM);
			} else
				System.exit(-1);
		}
	}

	private static void showCollectionHistoryWarning() {
		// The folder size is measured again for the message, and button index 0 opens the
		// Collection History preferences. Any exception while measuring or showing the dialog is
		// logged and startup goes on.
		try {
			if (isCollectionHistoryTooLarge()) {
				final long sizeInBytes = FileUtils.sizeOfDirectory(HistoryDatabase.HISTORY_DIR.toFile());
				final String size = DocumentMessages.formatSize(sizeInBytes);
				final String message = "Size of Collection History is " + size + ". " +
						"We recommend clearing this data or adjusting the clearing options in the Collection History preferences.";
				if (MessageDialogs.showChoiceWithLabel(getMainShell(), "Collection History", message, 2, "CollectionHistoryInformationSizeOfFolderIsHuge", new String[] { "Open Preferences", IDialogConstants.OK_LABEL }, 0, 0) == 0) {
					PreferencesDialogLauncher.openPreferences(getMainShell(), ConfiguredPreferenceDialog.COLLECTION_HISTORY);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private static boolean isCollectionHistoryTooLarge() {
		// The threshold 1024 * 1024 * 1024 is 1 073 741 824 bytes, so a folder one byte larger
		// qualifies. The warning also needs the feature enabled, the folder present, automatic
		// cleanup off and the warning not suppressed.
		if (!HistoryFeature.isEnabled() || !Files.exists(HistoryDatabase.HISTORY_DIR)) return false;
		final long sizeInBytes = FileUtils.sizeOfDirectory(HistoryDatabase.HISTORY_DIR.toFile());
		return !AiSettingsChecker.getInstance().isCollectionHistoryCleanupEnabled()
				&& !AiSettingsChecker.getInstance().isCollectionHistoryWarningSuppressed()
				&& sizeInBytes > 1024 * 1024 * 1024;
	}

	private static void startOldBundleCleaner() {
		new BackgroundTask(OldBundleCleaner.create(), "oldBundleCleaner").start();
	}

	/**
	 * @return whether the license has to be activated before the application can be used.
	 */
	public static boolean isLicenseActivationNeeded() {
		// The checker is refreshed first when no license is loaded. Activation is then reported as
		// needed when the license state is none, when the current status is not expired, or when
		// the session settings do not match that status.
		if (!PermissionChecker.isLicenseLoaded()) {
			PermissionChecker.refresh();
		}

		final LicenseStatus status = LicenseManager.getInstance().getCurrentStatus();
		return PermissionChecker.getLicenseState().isNone() || !status.isExpired() || !SessionSettings.getInstance().matches(status);
	}

	/**
	 * <p>Shows the license dialog if an activation is needed and then checks whether a login is required.
	 */
	public static void refreshLicenseStatus() {
		if (isLicenseActivationNeeded()) {
			showLicenseDialog();
		} else {
			// No dialog is needed, so the spinner started by enableBusyIndicatorIfNeeded is
			// stopped with a 250 ms fade delay.
			ProgressIndicator.INSTANCE.setSpinning(false);
			ProgressIndicator.INSTANCE.setFadeDelay(250);
		}
		handleAuthPrompt();
	}

	/**
	 * <p><b>CAUTION:</b> Calling this method may render the application unresponsive until the user
	 * performs an action!
	 */
	public static void showLicenseDialog() {
		modalOpen = true;
		ProgressIndicator.INSTANCE.setSpinning(true);
		// Syncs the layout state before the wizard opens on top of the main shell.
		syncSessionState();
		ActivationWizard activationWizard = new ActivationWizard();
		AppWizardDialog dlg = new ExitOnCloseDialog(mainShell, activationWizard, DialogBounds.NONE, PlatformUtils.isWindows(), false, false, activationWizard);
		// The dialog is 646 by 394, scaled. It is centred horizontally on the main window. Its top
		// sits two thirds of its height above the window centre, clamped to stay inside the
		// window. Example: window y 0 and height 800 with dialog height 394 gives min(400 - 262,
		// 800 - 394) = 138, then max(0, 138) = 138.
		int width = SwtUtils.scaleWidth(646);
		int height = SwtUtils.scaleHeight(394);
		dlg.setSize(width, height);
		Rectangle bounds = AppWindow.getShell().getBounds();
		Point location = Geometry.centerPoint(bounds);
		dlg.setLocation(location.x - width / 2, Math.max(bounds.y, Math.min(location.y - height * 2 / 3, bounds.y + bounds.height - height)));
		try {
			// Any result other than OK calls onCancel and exits with -1.
			if (dlg.open() != org.eclipse.jface.window.Window.OK)  {
				activationWizard.onCancel();
				System.exit(-1);
			}
		} finally {
			modalOpen = false;
			ProgressIndicator.INSTANCE.setSpinning(false);
			ProgressIndicator.INSTANCE.setFadeDelay(250);
		}
		// Reached after an OK result, so later checks see the newly activated license.
		PermissionChecker.refresh();
	}

	/**
	 * Passes the activated, trial and none flags and whether the edition status is invalid to
	 * ActivationPolicy. When it says yes, the layout state is synced and the result of the
	 * no-license dialog is handled.
	 */
	public static void handleAuthPrompt() {
		final boolean activated = PermissionChecker.getLicenseInfo().isActivated();
		final boolean trialing = PermissionChecker.getLicenseInfo().isTrial();
		final boolean none     = PermissionChecker.getLicenseInfo().isNone();
		if (ActivationPolicy.shouldActivate(trialing, activated, !PermissionChecker.getEdition().getStatus().isValid(), none)) {
			syncSessionState();
			int result = new NoActiveLicenseDialog(AppWindow.getShell()).open();
			handleLoginResult(result);
		}
	}

	private static void handleLoginResult(int result) {
		// Result 2 logs the user out, refreshes the checker, resets the account on the window when
		// one exists and reopens the activation dialog; any other result exits with code 0.
		if (result == 2) {
			AppServices.sessions().logUserOut();
			PermissionChecker.refresh();
			AppWindow window = AppWindow.getInstance();
			if (null != window) {
				window.resetAccount();
			}
			showLicenseDialog();
		} else System.exit(0);
	}

	public static boolean isLicenseDialogOpen() {
		return modalOpen;
	}

	public static void syncSessionState() {
		// While stateFlagDone is false, the saved-layout check is read again before the tabs are
		// restored. When no saved layout was found, the current layout is saved once and
		// stateFlagDone is set, which fixes initialStateFlag at false.
		if (!stateFlagDone) {
			initialStateFlag = mainWindow.getLayoutManager().hasSavedLayout();
		}

		mainWindow.restoreTabs();

		if (! initialStateFlag && !stateFlagDone) {
			stateFlagDone = true;
			mainWindow.getLayoutManager().saveLayout();
		}
	}

	public static int getLayoutVersion() {
		return layoutVersion;
	}

	/**
	 * False until syncSessionState has run and found a saved layout.
	 */
	public static boolean isStateFlagSet() {
		return initialStateFlag;
	}

	private static void checkExpiryWarning() {
		// Returns at once unless isUpgradeRequired holds; the trial entry is then examined only
		// when it is a TrialEdition.
		if (! isUpgradeRequired()) return;

		TrialStatus trialStatus = new TrialStatus();
		AiSettingsChecker aiSettings = AiSettingsChecker.getInstance();
		LocalDate today = LocalDate.now();
		LicenseEntry entry = trialStatus.getEntry();
		if (entry instanceof TrialEdition) {
			LocalDate expiryDate = ((TrialEdition) entry).getExpiryDate();
			if (PermissionChecker.getLicenseInfo().isActivated() && Strings.isNullOrEmpty(aiSettings.getCustomerId()) && expiryDate.isBefore(today)) {
			}
		}
	}

	private static boolean isUpgradeRequired() {
		// True when the stored settings version is below the ServerVersion built from these three
		// numbers.
		return ! AiSettingsChecker.getInstance().getSettingsVersion().isAtLeast(ServerVersion.of(2023, 4, 0));
	}

	/**
	 * <p>Shows a notification asking users of the Free edition to fill in a short survey form and stores the date of the reminder.
	 */
	public static void showFreeEditionSurvey() {
		LocalDate today = LocalDate.now();
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO,
			"Welcome to Acme Workbench Free!",
			"You have chosen the Free edition of Acme Workbench! Could you please complete this short form? It would really help us improve Acme Workbench. It will only take 1 minute.",
			"Go to Form",
			() -> Program.launch("https://share.hsforms.com/FORM_ID"),
			true));
		// Stored as day-month-year without zero padding, so the fifth day of the third month is
		// written with 5 and 3 rather than 05 and 03.
		AiSettingsChecker.getInstance().setLastPromoDate(today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear());
		AiSettingsChecker.getInstance().save();
	}

	public static void runOffloadedDefault(Runnable action) {
		// The stop flag is created here and passed to no other code, so the wait ends when the
		// action finishes or its thread dies.
		runOffloaded(action, new AtomicBoolean(false), Thread.NORM_PRIORITY);
	}

	/**
	 * <p>Runs the action on a separate thread while the UI thread keeps dispatching events until the action has finished,
	 * a stop was requested or the thread died. Off the UI thread, the action is simply run directly.</p>
	 */
	public static void runOffloaded(Runnable action, AtomicBoolean requestedStop, int threadPriority) {
		if (Thread.currentThread() != uiThread) {
			action.run();
			return;
		}
		// Set by the worker once the action has finished
		AtomicBoolean actionFinished = new AtomicBoolean(false);
		BackgroundTask work = new BackgroundTask(() -> {
			try {
				action.run();
			} finally {
				actionFinished.set(true);
				// Wake the sleeping display so the loop below notices the completion
				SwtUtils.runOnDisplay(display, () -> display.wake());
			}
		}, "offload");
		work.setPriority(threadPriority);
		work.start();
		// The UI thread keeps dispatching events during the wait. The wake posted by the worker
		// lets the loop get past display.sleep() once the action is done.
		while (!requestedStop.get() && !actionFinished.get() && work.isAlive()) {
			pumpUiEvents();
		}
		// When the loop ended through requestedStop, the worker may still be running, so it is
		// interrupted; whether it stops depends on the action responding to the interrupt.
		if (work.isAlive()) {
			work.interrupt();
		}
	}

	private static void pumpUiEvents() {
		// display.sleep() blocks until another event or a wake arrives, so callers rely on
		// something waking the display to re-check their loop condition.
		if (!display.readAndDispatch()) {
			display.sleep();
		}
	}

	private static void initializeTelemetry() {
		// The license type string comes from a visitor over the edition and is set together with
		// the app version before usage stats start.
		String licenseType = PermissionChecker.getEdition().accept(new LicenseTypeVisitor());
		TelemetryReporter.INSTANCE.setAppVersion(PermissionChecker.getVersionInfo().getVersion());
		TelemetryReporter.INSTANCE.setLicenseType(licenseType);
		UsageStats.INSTANCE.initialize();
		// Activate only if not production and if property was set explicitly
		if (PermissionChecker.isDebugMode() && System.getProperties().containsKey("3t.logTelemetryToFile")) {
			FileTelemetry.INSTANCE.initialize();
		}
		CrashReporter.INSTANCE.initialize();
	}

	private static void ensureInstallationId () {
		// Written when the stored id is null or empty, as the full app name and the version joined
		// by a dollar sign, and saved at once.
		if (Strings.nullToEmpty(AiSettingsChecker.getInstance().getInstallationId()).isEmpty()) {
			AiSettingsChecker.getInstance().setInstallationId(PermissionChecker.getEdition().getAppInfo().getFullAppName() + "$" + PermissionChecker.getVersionInfo().getVersion());
			AiSettingsChecker.getInstance().save();
		}
	}

	private static void warmUpTypeScriptEngine() {
		long start = System.currentTimeMillis();
		TypeScriptEngine engine = TypeScriptEngine.getInstance();
		// start reports back through a callback that logs the elapsed time. On success three
		// warm-up cycles, i from 1 to 3, run on a separate named thread before finishWarmup.
		engine.start(ok -> {
			long took = System.currentTimeMillis() - start;
			if (ok) {
				Logger.info("Startup of TypeScriptEngine succeeded after " + took + "ms");
				new BackgroundTask(() -> {
					for (int i=1; i<4; i++) {
						Logger.debug("Warming up the TypeScriptEngine, cycle {}.", i);
						long started = System.currentTimeMillis();
						engine.runWarmupCycle();
						Logger.debug("Warmup cycle {} completed, took {} ms.", i, System.currentTimeMillis() - started);
					}
					engine.finishWarmup();
				}, "TypeScriptEngineWarmupThread").start();
			} else {
				Logger.info(engine.getLastError(), "Startup of TypeScriptEngine failed after " + took + "ms");
			}
		});
	}

	private static void shutDownTypeScriptEngine() {
		long start = System.currentTimeMillis();
		TypeScriptEngine engine = TypeScriptEngine.getInstance();
		// Runs as the shutdown task registered in run(); the callback logs success, or the last
		// error, with the elapsed time.
		engine.stop(ok -> {
			long took = System.currentTimeMillis() - start;
			if (ok) {
				Logger.info("Shutdown of TypeScriptEngine succeeded after " + took + "ms");
			} else {
				Logger.info(engine.getLastError(), "Shutdown of TypeScriptEngine failed after " + took + "ms");
			}
		});
	}

	private static void logDpi(Display display) {
		// Returns on a null display; otherwise both DPI values are logged at debug level.
		if (display == null) return;
		Point dpi = display.getDPI();
		Logger.debug(String.format("DPI: %d %d", dpi.x, dpi.y));
	}

	public static Shell getMainShell() {
		// Null until run() has created the shell.
		return mainShell;
	}

	public static AppWindow getMainWindow() {
		// Null until run() has created the main window.
		return mainWindow;
	}

}
