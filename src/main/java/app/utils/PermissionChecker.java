package app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseEntry;
import t3.common.license.account.LicenseRegistry;
import t3.common.license.impl.LicenseValidator;

/**
 * The licence gate: which licence is in force (the signed-in account's, a trial, a licence key or
 * none) and which features it enables. Without a licence that verifies, only the Free edition's
 * features are enabled. Also holds what the whole program shares: its name and version, and the
 * tasks to run at startup and shutdown.
 */
public final class PermissionChecker {

	/**
	 * Shown by getProductName and getAppName.
	 */
	private static final String PRODUCT_NAME = "Acme Workbench"; //$NON-NLS-1$
	private static final String DEVELOPMENT_VERSION = "development"; //$NON-NLS-1$
	private static final int[] WINDOW_IMAGE_SIZES = { 16, 32, 48, 64, 128, 256 };

	/**
	 * All state below is static. Every get... accessor returns this one instance, so the instance
	 * methods read the same state as the static ones.
	 */
	private static final PermissionChecker instance = new PermissionChecker();

	/**
	 * Plain list guarded by its own lock; started is read and written only under that lock.
	 */
	private static final List<Runnable> startupTasks = new ArrayList<>();
	/**
	 * Copy-on-write: release iterates a snapshot, so a task added while it runs is not run.
	 */
	private static final List<Runnable> shutdownTasks = new CopyOnWriteArrayList<>();
	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private static boolean started;
	/**
	 * Read and set only under the shutdownTasks lock.
	 */
	private static boolean released;

	/**
	 * The two licences and loaded are assigned together under the class lock in load.
	 */
	private static volatile LicenseEntry accountLicense = LicenseEntry.NONE;
	private static volatile LicenseEntry keyLicense = LicenseEntry.NONE;
	private static volatile boolean loaded;
	private static volatile boolean keyActivated;
	/**
	 * Set by load or startTrial and never cleared in this class.
	 */
	private static volatile boolean trialStarted;

	private PermissionChecker() {
	}

	public static PermissionChecker getInstance() {
		return instance;
	}

	public static PermissionChecker get() {
		return instance;
	}

	public static PermissionChecker getChecker() {
		return instance;
	}

	public static PermissionChecker getCurrent() {
		return instance;
	}

	public static PermissionChecker getChangeNotifier() {
		return instance;
	}

	public static PermissionChecker getLifecycle() {
		return instance;
	}

	public static PermissionChecker getAboutProvider() {
		return instance;
	}

	public static PermissionChecker getDistribution() {
		return instance;
	}

	public static PermissionChecker getVersionInfo() {
		return instance;
	}

	public static PermissionChecker getEditionInfo() {
		return instance;
	}

	public static PermissionChecker getTrialInfo() {
		return instance;
	}

	// ---- the program -------------------------------------------------------------------------

	/** Marks the program as started and runs the tasks that waited for it. */
	public static void init() {
		// started is set in the same lock that onStartup checks. Each task is therefore either
		// queued before the copy or run directly by onStartup, never both.
		List<Runnable> tasks;
		synchronized (startupTasks) {
			started = true;
			tasks = new ArrayList<>(startupTasks);
			startupTasks.clear();
		}
		// Run after the lock is left, so a slow task does not hold up threads registering tasks.
		tasks.forEach(PermissionChecker::runQuietly);
	}

	/** Runs the task once the program has started: at once if it already has. */
	public void onStartup(Runnable task) {
		// The check and the add share one lock with init. A task cannot slip in after init has
		// copied the list.
		synchronized (startupTasks) {
			if (!started) {
				startupTasks.add(task);
				return;
			}
		}
		runQuietly(task);
	}

	/** Adds a task that {@link #release()} runs when the program ends. */
	public static void addShutdownTask(Runnable task) {
		shutdownTasks.add(task);
	}

	public static void addShutdownHook(Runnable task) {
		addShutdownTask(task);
	}

	public static void registerShutdown(Runnable task) {
		addShutdownTask(task);
	}

	public static void onShutdown(Runnable task) {
		addShutdownTask(task);
	}

	/** Runs the shutdown tasks in the order they were added; later calls do nothing. */
	public static void release() {
		// Only the first call gets past this; the tasks run outside the lock.
		synchronized (shutdownTasks) {
			if (released) {
				return;
			}
			released = true;
		}
		shutdownTasks.forEach(PermissionChecker::runQuietly);
	}

	/**
	 * Catches Throwable, Errors included. One failing task or listener does not stop the ones
	 * after it.
	 */
	private static void runQuietly(Runnable task) {
		try {
			task.run();
		}
		catch (Throwable ex) {
			Logger.error(ex, "Startup or shutdown task failed"); //$NON-NLS-1$
		}
	}

	public static String getProductName() {
		return PRODUCT_NAME;
	}

	public static String getAppName() {
		return PRODUCT_NAME;
	}

	/** The version the build wrote into the jar's manifest; "development" when run from classes. */
	public static String getVersion() {
		String version = PermissionChecker.class.getPackage().getImplementationVersion();
		return version != null ? version : DEVELOPMENT_VERSION;
	}

	/** @return whether the program runs from a development build rather than a release */
	public static boolean isDebugMode() {
		// True exactly when getVersion falls back to "development".
		return PermissionChecker.class.getPackage().getImplementationVersion() == null;
	}

	/** The version line of the About dialog. */
	public String describe() {
		return getVersion();
	}

	/** @return whether the desktop uses a dark theme, whatever theme the program shows */
	public static boolean isDarkThemeForced() {
		return Display.isSystemDarkTheme();
	}

	/** Adds the window images found among the resources, smallest first. */
	public static void loadImages(List<Image> images) {
		Display display = Display.getDefault();
		// The sizes ascend, which gives the smallest-first order. A size with no resource is
		// skipped without a warning; only a failed read is logged.
		for (int size : WINDOW_IMAGE_SIZES) {
			try (InputStream in = PermissionChecker.class.getResourceAsStream("/t3/utils/gui/icons/app/" + size + "x" + size + ".png")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (in != null) {
					// The image goes into the caller's list, and the caller must dispose it.
					images.add(new Image(display, in));
				}
			}
			catch (IOException ex) {
				Logger.warn(ex, "Cannot read window image"); //$NON-NLS-1$
			}
		}
	}

	/** Calls the listener after each licence refresh. */
	public void addListener(Runnable listener) {
		// Listeners are run by refresh and startTrial, never by the lazy load of ensureLoaded.
		listeners.add(listener);
	}

	// ---- the licence -------------------------------------------------------------------------

	/**
	 * Reads the licences again: the signed-in account's from the licence storage and an activated
	 * licence key. An account that only holds a trial starts it.
	 */
	public static void refresh() {
		load();
		listeners.forEach(PermissionChecker::runQuietly);
	}

	private static void load() {
		// The registry and the key file are read before the lock is taken.
		LicenseEntry account = LicenseRegistry.getInstance().getCurrent();
		LicenseEntry key = LicenseEntry.NONE;
		// The key file is read and validated again on every load, so a changed file takes effect
		// at the next refresh.
		if (keyActivated) {
			LicenseValidator validator = new LicenseValidator(getLicenseKey());
			key = LicenseRegistry.entryFor(validator.getLicense());
		}
		synchronized (PermissionChecker.class) {
			accountLicense = account;
			keyLicense = key;
			loaded = true;
			// With no base licence, an existing trial is put in force at once.
			if (baseLicense().isNone() && !trialLicense().isNone()) {
				trialStarted = true;
			}
		}
	}

	public static void refreshPermissions() {
		refresh();
	}

	public static void refreshLicense() {
		refresh();
	}

	public static void reloadLicense() {
		refresh();
	}

	/** Forgets the licences read, so that the next question reads them again. */
	public static void clearLicense() {
		// The fields keep their values until the next read replaces them; listeners are not told.
		loaded = false;
	}

	public static boolean isLicenseLoaded() {
		return loaded;
	}

	public static void setLicenseChecked(boolean checked) {
		// true marks the licences as read without reading them. The fields keep what they hold,
		// NONE before any load.
		loaded = checked;
	}

	/** Reads the licences on first use; the listeners hear only of {@link #refresh()}. */
	private static void ensureLoaded() {
		// Not locked: two threads may both load at first use. Each load replaces all fields under
		// the lock, so the last one wins.
		if (!loaded) {
			load();
		}
	}

	private static LicenseEntry trialLicense() {
		// The account's trial comes before the key's.
		if (accountLicense.isTrial()) {
			return accountLicense;
		}
		return keyLicense.isTrial() ? keyLicense : LicenseEntry.NONE;
	}

	private static LicenseEntry baseLicense() {
		// The account's licence comes before the key's; a trial never counts as base.
		if (!accountLicense.isNone() && !accountLicense.isTrial()) {
			return accountLicense;
		}
		return !keyLicense.isNone() && !keyLicense.isTrial() ? keyLicense : LicenseEntry.NONE;
	}

	/** The licence in force: the trial once started, else the base licence; never null. */
	public static LicenseEntry getLicense() {
		ensureLoaded();
		LicenseEntry trial = trialLicense();
		// For example: the key holds a paid licence and the account a trial. This returns the
		// key's licence until startTrial, and the trial from then on.
		return trialStarted && !trial.isNone() ? trial : baseLicense();
	}

	public static LicenseEntry getCurrentLicense() {
		return getLicense();
	}

	public static LicenseEntry getLicenseState() {
		return getLicense();
	}

	public static LicenseEntry getLicenseType() {
		return getLicense();
	}

	public static LicenseEntry getLicenseInfo() {
		return getLicense();
	}

	public static LicenseEntry getEdition() {
		return getLicense();
	}

	/** The account's or the key's licence other than a trial, or {@link LicenseEntry#NONE}. */
	public static LicenseEntry getBaseLicense() {
		ensureLoaded();
		return baseLicense();
	}

	/** The trial licence, started or not, or {@link LicenseEntry#NONE}. */
	public static LicenseEntry getTrialLicense() {
		ensureLoaded();
		return trialLicense();
	}

	/** @return whether there is a trial that has not ended */
	public static boolean isTrialActive() {
		LicenseEntry trial = getTrialLicense();
		return !trial.isNone() && trial.isValid();
	}

	/** Puts the trial in force, if there is one that has not ended. */
	public static void startTrial() {
		// Only the flag changes; nothing is read again, and listeners are told directly.
		if (isTrialActive()) {
			trialStarted = true;
			listeners.forEach(PermissionChecker::runQuietly);
		}
	}

	/** @return whether an organisation administers the licence, so local trials and keys give way */
	public static boolean isOverride() {
		return getBaseLicense().isManaged();
	}

	public static boolean isRenewalDue() {
		return getLicense().getStatus().isRenewalDue();
	}

	/** @return whether a licence is in force */
	public static boolean isLicenseActive() {
		LicenseEntry license = getLicense();
		return !license.isNone() && license.isValid();
	}

	/** The licence key of the licence file, or null when there is none. */
	public static String getLicenseKey() {
		Path file = PathUtils.getLicenseFilePath();
		try {
			// A missing file and a file of only whitespace both count as no key.
			if (file == null || !Files.isRegularFile(file)) {
				return null;
			}
			String key = Files.readString(file, StandardCharsets.UTF_8).trim();
			return key.isEmpty() ? null : key;
		}
		catch (IOException ex) {
			Logger.warn(ex, "Cannot read the license file"); //$NON-NLS-1$
			return null;
		}
	}

	/** @return whether a licence file waits to be activated */
	public static boolean isLicensePending() {
		// Reads the file on every call.
		return !keyActivated && getLicenseKey() != null;
	}

	/** Puts the licence file's key in force, if it is genuine and has not expired. */
	public static void activateLicense() {
		if (!new LicenseValidator(getLicenseKey()).isValid()) {
			Logger.warn("The license key was not activated"); //$NON-NLS-1$
			return;
		}
		// Never cleared in this class: once activated, the key file is read on every refresh for
		// the rest of the run.
		keyActivated = true;
		refresh();
	}

	public boolean isTrial() {
		return getLicense().isTrial();
	}

	public boolean isOnTrial() {
		return isTrial();
	}

	/** @return whether this installation is held to the Free edition */
	public boolean isLimited() {
		return getLicense().isLimited();
	}

	public boolean isRestricted() {
		return isLimited();
	}

	/** @return whether a licence is in force */
	public boolean hasPermission() {
		return isLicenseActive();
	}

	/** @return whether the AI helper may run tools against the databases */
	public boolean isToolExecutionAllowed() {
		return hasFeature(Feature.MCP_SERVER);
	}

	/** @return whether the licence brings the platform's AI */
	public boolean isGlobalUser() {
		return getLicense().isPlatformAiEnabled();
	}

	/** The edition as usage statistics name it: none, trial or the edition. */
	public String getEventEdition() {
		LicenseEntry license = getLicense();
		if (license.isNone()) {
			return "none"; //$NON-NLS-1$
		}
		return license.isTrial() ? "trial" : license.getEdition().name().toLowerCase(); //$NON-NLS-1$
	}

	/** The licence holder's name. */
	public static String getCurrentUser() {
		return getLicense().getName();
	}

	/** For example "Acme Workbench Free". */
	public static String currentEditionName() {
		return getLicense().getEdition().getFullAppName();
	}

	// ---- features ----------------------------------------------------------------------------

	/**
	 * @return whether the licence in force enables the feature; with no licence, an expired one
	 *         or one held to the Free edition, only the Free edition's features are enabled
	 */
	public static boolean hasFeature(Feature feature) {
		LicenseEntry license = getLicense();
		// A licence held to the Free edition counts as Free, whatever edition it names.
		Edition edition = license.isNone() || !license.isValid() || license.isLimited() ? Edition.FREE : license.getEdition();
		return edition.includes(feature.minimumEnablingEdition());
	}

	public static boolean isAllowed(Feature feature) {
		return hasFeature(feature);
	}

	public static boolean isEnabled(Feature feature) {
		return hasFeature(feature);
	}

	public static boolean isAvailable(Feature feature) {
		return hasFeature(feature);
	}

	public static boolean isFeatureAvailable(Feature feature) {
		return hasFeature(feature);
	}

	public static boolean isFeatureEnabled(Feature feature) {
		return hasFeature(feature);
	}

	public static boolean isLicensed(Feature feature) {
		return hasFeature(feature);
	}

	/** Like {@link #hasFeature(Feature)}; the shell is not used, nothing is shown. */
	public static boolean isAllowed(Shell shell, Feature feature) {
		return hasFeature(feature);
	}

	/**
	 * @return whether the licence in force enables the feature; if not, tells the user which
	 *         edition it needs
	 */
	public static boolean check(Shell shell, Feature feature) {
		if (hasFeature(feature)) {
			return true;
		}
		// Opens a modal dialog, so call this on the UI thread. It returns once the user closes the
		// dialog.
		MessageDialog.openInformation(shell, "Not Available in Your Edition", //$NON-NLS-1$
				"This tool is available from " + feature.minimumEnablingEdition().getFullAppName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		return false;
	}

	public static boolean checkFeature(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean checkAllowed(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean checkFeatureAccess(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean checkAccess(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean checkPermission(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean checkEnabled(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean confirmFeature(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean verifyFeature(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean ensureLicensed(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean hasPermission(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean isAllowedFor(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean isAvailable(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean isAvailableOrPrompt(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean isFeatureAvailable(Shell shell, Feature feature) {
		return check(shell, feature);
	}

	public static boolean isFeatureEnabled(Shell shell, Feature feature) {
		return check(shell, feature);
	}
}
