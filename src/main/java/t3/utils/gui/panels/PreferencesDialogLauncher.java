/*
 * Opens or re-activates the preferences dialog, keeping a single dialog reference in a static
 * field. A public entry point picks the dialog factory, openForShell picks a live shell, and
 * openOrActivate combines decideOpen, activateExistingDialog and resolveActivation to activate,
 * replace, open or skip. A new dialog is created, gets a dispose listener that clears the static
 * reference, and is then opened. If nothing opened on a shell other than the current main shell,
 * one more attempt is made on the main shell. SWT widget-disposed and device-disposed failures are
 * logged and treated as non-fatal, and other SWT failures are rethrown.
 */
package t3.utils.gui.panels;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.swt.SwtUtils;
import t3.eldanex.mongodb.app.ApplicationRunner;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;

/**
 * Application sub-launcher for singleton Preferences dialog.
 */
public class PreferencesDialogLauncher {

    /**
     * Set by openNewDialog and cleared on a failed or aborted open, on a failed activation, or
     * when its own shell is disposed.
     */
    private static PreferenceDialog dialog;

    private PreferencesDialogLauncher() {
    }


    /**
     * While the license dialog is open, the default dialog is used; otherwise a ConfigDialog is
     * built with a null model.
     */
    public static void openPreferences(final Shell sh) {
        if (ApplicationRunner.isLicenseDialogOpen()) {
            openDefaultPreferences(sh);
        } else {
            openPreferences(sh, null);
        }
    }

    /**
     * Returns true only when a dialog ended up activated or newly opened, and openForShell uses
     * that to decide on a retry. Example: a dialog exists with a live shell gives
     * ACTIVATE_EXISTING, setActive succeeds giving ACTIVATED, so the result is true.
     */
    private static boolean openOrActivate(final Shell sh, final Function<Shell, PreferenceDialog> dialogFactory) {
        final boolean alive = isShellAlive(sh);
        final boolean dialogExists = dialog != null;
        final boolean dialogOpen = dialogExists && hasOpenDialog();
        final OpenRequest context = new OpenRequest(dialogExists, dialogOpen, alive);
        final ActivationChoice choice = decideOpen(context);
        final FailureAction action = choice == ActivationChoice.ACTIVATE_EXISTING
                ? activateExistingDialog(alive)
                : null;
        final ActivationOutcome outcome = resolveActivation(choice, action);
        return switch (outcome) {
            case ACTIVATED -> true;
            case SKIPPED -> false;
            case OPEN_NEW_AFTER_ACTIVATION_FAILURE -> {
                // The stale reference is dropped first, so a failure in the replacement open
                // cannot leave the old dialog recorded.
                dialog = null;
                yield openNewDialog(sh, dialogFactory);
            }
            case OPEN_NEW -> openNewDialog(sh, dialogFactory);
        };
    }

    /**
     * The factory may return null, which createDialogShell reports and turns into a false result.
     */
    private static boolean openNewDialog(final Shell sh, final Function<Shell, PreferenceDialog> dialogFactory) {
        boolean open = false;
        try {
            dialog = dialogFactory.apply(sh);
            final Optional<Shell> newShell = createDialogShell();
            if (newShell.isEmpty()) {
                return false;
            }
            registerDisposeListener(newShell.get());
            dialog.open();
            open = true;
            return true;
        } catch (SWTException | SWTError e) {
            if (isIgnorableSwtFailure(e)) {
                Logger.warn(e, "Ignoring SWT lifecycle failure while opening preferences dialog");
                return false;
            }
            throw e;
        } catch (RuntimeException e) {
            Logger.warn(e, "Unexpected exception while opening preferences dialog");
            throw e;
        } finally {
            // Every path that does not reach open = true, including the early return and both
            // exception paths, leaves the field null, so the next decideOpen sees no dialog.
            if (!open) {
                dialog = null;
            }
        }
    }

    private static Optional<Shell> createDialogShell() {
        if (dialog == null) {
            Logger.warn("Dialog factory returned null; aborting");
            return Optional.empty();
        }
        // The shell must exist before open() so that the dispose listener can be attached to it
        // first.
        dialog.create(); // initializes shell
        final Shell dialogShell = dialog.getShell();
        if (dialogShell == null) {
            Logger.warn("Dialog created but getShell() returned null; aborting");
            return Optional.empty();
        }
        return Optional.of(dialogShell);
    }

    private static void registerDisposeListener(final Shell dialogShell) {
        // Captures the dialog being registered, so disposing an older shell cannot clear a newer
        // dialog stored in the field later.
        final PreferenceDialog dialogRef = dialog;
        dialogShell.addDisposeListener(e -> {
            if (isSameDialog(dialog, dialogRef)) {
                dialog = null;
            }
        });
    }

    /**
     * Opens the preferences dialog, or activates it if it is already open.
     *
     * @param parentShell     parent Shell
     * @param preferenceModel preference model (may be null)
     */
    public static void openPreferences(final Shell parentShell, final ConfiguredPreferenceDialog preferenceModel) {
        // The factory is deferred, so a ConfigDialog is only constructed when a new dialog is
        // actually opened.
        openForShell(parentShell, shell -> new ConfigDialog(shell, preferenceModel));
    }

    /**
     * Opens the default preferences dialog, or activates it if it is already open.
     *
     * @param parentShell     parent Shell
     */
    public static void openDefaultPreferences(final Shell parentShell) {
        openForShell(parentShell, DefaultPreferenceDialog::new);
    }

    private static void openForShell(final Shell parentShell, final Function<Shell, PreferenceDialog> dialogFactory) {
        final Shell main = ApplicationRunner.getMainShell();
        // Returns null when neither the requested shell nor the main shell is alive, and then
        // nothing happens.
        final Shell targetShell = chooseShell(parentShell, main);
        if (targetShell == null) {
            return;
        }
        final boolean requestedOpened = openOrActivate(targetShell, dialogFactory);
        // The main shell is read again after the attempt rather than reusing the earlier value.
        final Shell currentMain = ApplicationRunner.getMainShell();
        final boolean sameShell = targetShell == currentMain;
        final boolean mainAlive = isShellAlive(currentMain);
        final ReopenState context = new ReopenState(requestedOpened, sameShell, mainAlive);
        // Example: the target is a live non-main shell, opening returned false and the main shell
        // is alive, so the main shell gets a retry. When the target already was the main shell, no
        // retry is made.
        if (!shouldReopenMain(context)) {
            return;
        }
        openOrActivate(currentMain, dialogFactory);
    }

    private static Shell chooseShell(final Shell parentShell, final Shell mainShell) {
        final ReuseRequest context = new ReuseRequest(isShellAlive(parentShell), isShellAlive(mainShell));
        final SourceChoice choice = decideShell(context);
        if (choice == SourceChoice.USE_REQUESTED) {
            return parentShell;
        }
        if (choice == SourceChoice.USE_MAIN) {
            return mainShell;
        }
        return null;
    }

    static ActivationChoice decideOpen(final OpenRequest context) {
        if (context.hasDialog() && context.isDialogOpen()) {
            return ActivationChoice.ACTIVATE_EXISTING;
        }
        return context.isShellAlive() ? ActivationChoice.OPEN_NEW : ActivationChoice.SKIP;
    }

    static SourceChoice decideShell(final ReuseRequest context) {
        // The requested shell takes precedence over the main shell.
        if (context.requestedAlive()) {
            return SourceChoice.USE_REQUESTED;
        }
        if (context.mainAlive()) {
            return SourceChoice.USE_MAIN;
        }
        return SourceChoice.SKIP;
    }

    static boolean isIgnorableSwtFailure(final Throwable failure) {
        if (failure instanceof SWTException swtException) {
            // Only the widget-disposed and device-disposed codes count as ignorable (see
            // isIgnorableSwtCode).
            return isIgnorableSwtCode(swtException.code);
        }
        if (failure instanceof SWTError swtError) {
            return isIgnorableSwtCode(swtError.code);
        }
        return false;
    }

    static boolean shouldReopenMain(final ReopenState context) {
        return !context.requestedOpened() && !context.sameShell() && context.mainAlive();
    }

    static ActivationOutcome resolveActivation(final ActivationChoice choice, final FailureAction action) {
        if (choice == ActivationChoice.ACTIVATE_EXISTING) {
            // Any action other than ACTIVATED or SKIP, including null, maps to
            // OPEN_NEW_AFTER_ACTIVATION_FAILURE.
            return action == FailureAction.ACTIVATED
                ? ActivationOutcome.ACTIVATED
                : action == FailureAction.SKIP
                ? ActivationOutcome.SKIPPED
                : ActivationOutcome.OPEN_NEW_AFTER_ACTIVATION_FAILURE;
        }
        if (choice == ActivationChoice.SKIP) {
            return ActivationOutcome.SKIPPED;
        }
        return ActivationOutcome.OPEN_NEW;
    }

    /**
     * Example: an ignorable failure while the target shell is alive gives OPEN_NEW_DIALOG, and the
     * same failure with a dead shell gives SKIP.
     */
    static FailureAction activationResult(final boolean ignorable, final boolean shellAlive) {
        if (!ignorable) {
            return FailureAction.RETHROW;
        }
        return shellAlive ? FailureAction.OPEN_NEW_DIALOG : FailureAction.SKIP;
    }

    static boolean isSameDialog(final PreferenceDialog currentDialog, final PreferenceDialog previousDialog) {
        // A null previous dialog never matches, so two nulls are not treated as the same dialog.
        return previousDialog != null && currentDialog == previousDialog;
    }

    private static boolean isIgnorableSwtCode(final int swtCode) {
        return swtCode == SWT.ERROR_WIDGET_DISPOSED || swtCode == SWT.ERROR_DEVICE_DISPOSED;
    }

    /**
     * The dialog counts as open exactly when its shell and display are both alive.
     */
    private static boolean hasOpenDialog() {
        if (dialog == null) {
            return false;
        }
        return isShellAlive(dialog.getShell());
    }

    private static boolean isShellAlive(final Shell shell) {
        if (SwtUtils.isDisposed(shell)) {
            return false;
        }
        try {
            // A shell can pass the disposed check yet fail on display access if it is disposed in
            // between; such disposed failures are treated as dead.
            return !SwtUtils.isDisplayDisposed(shell.getDisplay());
        } catch (SWTException | SWTError e) {
            if (isIgnorableSwtFailure(e)) {
                Logger.warn(e, "Shell reported alive but display access failed");
                return false;
            }
            throw e;
        }
    }

    private static FailureAction activateExistingDialog(final boolean shellAlive) {
        final Shell dialogShell = dialog != null ? dialog.getShell() : null;
        if (dialogShell == null) {
            // shellAlive describes the target shell, not the dialog's own shell: without a dialog
            // shell, a replacement opens only if the target can host it.
            return shellAlive ? FailureAction.OPEN_NEW_DIALOG : FailureAction.SKIP;
        }
        try {
            dialogShell.setActive();
            return FailureAction.ACTIVATED;
        } catch (SWTException | SWTError e) {
            final boolean ignorable = isIgnorableSwtFailure(e);
            final FailureAction decision = activationResult(ignorable, shellAlive);
            if (decision == FailureAction.RETHROW) {
                throw e;
            }
            Logger.warn(e, "Ignoring SWT lifecycle failure while activating existing preferences dialog");
            return decision; // skip or open new dialog
        }
    }
}
