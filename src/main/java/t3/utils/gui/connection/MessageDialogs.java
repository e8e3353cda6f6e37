/*
 * Static helpers that open this package's message, choice and error dialogs and return the pressed
 * button index. The choice helpers wrap CustomMessageDialog, MultiButtonMessageDialog,
 * CheckboxMessageDialog and OptionMessageDialog, and several hand focus back to the parent shell
 * afterwards. showCachedChoice remembers a "don't show again" answer under a label in the settings
 * choice store. The error helpers build an ErrorDialogData, log and report it, and show a
 * DetailsDialog. When the app window exists and the AI helper flag is on, that dialog gains a copy
 * option and a button that sends a formatted error report to the app's chat. Payload providers are
 * evaluated only in that case.
 */
package t3.utils.gui.connection;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.ThrowableUtils;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class MessageDialogs {

    private MessageDialogs(){}

    /**
     * Default provider for callers with no extra error context; it yields ErrorContext.empty.
     */
    private static final PayloadProvider emptyPayload = ErrorContext::empty;

    public static int showChoice(Shell parentShell, String title, String message, int alertKind, String[] choices, int awesomeChoiceIndex) {
        // A null callback means the dialog shows only the message text.
        return showChoiceWithCallback(parentShell, title, message, alertKind, choices, awesomeChoiceIndex, null);
    }

    public static int showChoiceWithCallback(Shell parentShell, String title, String message,
                                             int alertKind, String[] choices, int awesomeChoiceIndex,
                                             Function<Composite, Object> callback) {
        int result = new t3.utils.gui.connection.CustomMessageDialog(parentShell, title, null, message, alertKind, choices, awesomeChoiceIndex, callback).open();
        // Focus is returned to the parent shell after open returns, whatever the result.
        t3.utils.swt.SwtUtils.restoreFocus(parentShell);
        return result;
    }

    public static int showCustomChoice(Shell parentShell, String title, Function<Composite, Object> callback, int alertKind, String[] options, int defaultChoice) {
        // The message is null, so the body comes entirely from the callback.
        int result = new t3.utils.gui.connection.CustomMessageDialog(parentShell, title, null, null, alertKind, options, defaultChoice, callback).open();
        t3.utils.swt.SwtUtils.restoreFocus(parentShell);
        return result;
    }

    public static int showRawChoice(Shell parentShell, String title, String message, int alertKind, String[] choices, int awesomeChoiceIndex) {
        // Uses MultiButtonMessageDialog and takes no callback, unlike showChoice.
        int result = new MultiButtonMessageDialog(parentShell, title, null, message, alertKind, choices, awesomeChoiceIndex).open();
        t3.utils.swt.SwtUtils.restoreFocus(parentShell);
        return result;
    }

    public static boolean confirmWithLabel(Shell shell, String title, String prompt, String label) {
        // OK is index 0 and Cancel index 1. Cancel is passed as the suppressed choice, so only OK
        // can be remembered; a remembered OK returns true without any dialog.
        int result = showChoiceWithLabel(shell,
                title,
                prompt,
                MessageDialog.CONFIRM,
                label,
                new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1);
        return result == 0;
    }

    public static int showChoiceWithLabel(Shell parentShell, String title, String message, int alertKind,
                                          String customLabel, String[] choices, int awesomeChoiceIndex, int supressedChoice) {
        // customLabel is the key under which a "don't show again" answer is stored and looked up.
        return showCachedChoice(parentShell, title, message, alertKind, customLabel, choices, awesomeChoiceIndex, supressedChoice, null);
    }

    public static int showCustomChoiceWithLabel(Shell parentShell, String title, Function<Composite, Object> callback, int alertKind,
                                                String customLabel, String[] choices, int awesomeChoiceIndex, int supressedChoice) {
        return showCachedChoice(parentShell, title, null, alertKind, customLabel, choices, awesomeChoiceIndex, supressedChoice, callback);
    }

    // A remembered choice is returned without showing the dialog
    private static int showCachedChoice(Shell parentShell, String title, String message, int alertKind,
                                        String customLabel, String[] choices, int awesomeChoiceIndex, int supressedChoice,
                                        Function<Composite, Object> callback) {
        // A negative stored value means nothing is remembered. A non-negative one is returned as
        // is, without being checked against the choices.
        int storedValue = AiSettingsChecker.getInstance().getChoiceStore().getStoredChoice(customLabel);
        if (storedValue >= 0) {
            return storedValue;
        }

        CheckboxMessageDialog dialog = new CheckboxMessageDialog(parentShell, title, null, message,
                alertKind, choices, awesomeChoiceIndex, callback);
        int result = dialog.open();
        // -1 is returned straight away, so a dialog closed that way never stores a choice.
        if (-1 == result) {
            return result;
        }

        // Stored only when the checkbox was ticked and the button is not the suppressed one.
        // Example: with supressedChoice 1, ticking the box and pressing index 1 stores nothing, so
        // the dialog appears again next time.
        if (dialog.isDontShowAgain() && result != supressedChoice) {
            AiSettingsChecker.getInstance().getChoiceStore().storeChoice(customLabel, result);
        }
        return result;
    }

    public static ChoiceResult showChoiceWithCheckbox(Shell parentShell, String title, String message, int alertKind,
                                                      String[] choices, int awesomeChoiceIndex, String customLabel, String[] labels,
                                                      int defaultState) {
        OptionMessageDialog dialog = new OptionMessageDialog(parentShell, title, message, alertKind, choices, awesomeChoiceIndex, customLabel, labels, defaultState);
        int result = dialog.open();

        ChoiceResult choiceResult = new ChoiceResult();
        // The checkbox state is read from the dialog after open returns.
        choiceResult.checkboxState = dialog.getCheckboxState();

        if (-1 == result) {
            // Both branches set buttonIndex to open's result, so -1 is passed through unchanged.
            choiceResult.buttonIndex = result;
        } else {
            choiceResult.buttonIndex = result;
        }

        return choiceResult;
    }

    public static int showSeverityMessage(Shell parentShell, MessageDialogIcon severity, String title, String message) {
        // A disposed parent shows nothing and returns -1.
        if (SwtUtils.isDisposed(parentShell)) {
            return -1;
        }
        return DetailsDialog.showMessage(parentShell, title, message, DetailsDialog.builder().setSeverity(severity));
    }

    public static boolean showCustomButtonDialog(Shell parentShell, String title, String prompt,
                                                 String buttonLabel, int alertKind) {
        // The custom button is index 0 and Cancel index 1; only the custom button yields true.
        int result = showChoiceWithCallback(parentShell, title, prompt, alertKind,
                new String[]{buttonLabel, IDialogConstants.CANCEL_LABEL}, 0, null);
        return result == 0;
    }

    public static int showThrowableError(Shell parentShell, String title, String prompt, Throwable err) {
        // The shown text is the prompt plus the error detail, while the plain prompt is kept as
        // the short message. Through presentError the exception is also logged.
        return presentError(newErrorInfo(
                parentShell, title,
                ThrowableUtils.appendErrorDetail(prompt, err),
                prompt,
                err, emptyPayload));
    }

    public static int showErrorDialog(Shell parentShell, String summary, String errorMessage) {
        // No exception and no payload, so this skips Logger.error and goes straight to
        // presentErrorDetails.
        return presentErrorDetails(newErrorInfo(parentShell, summary, errorMessage, null, null, null));
    }

    public static int showErrorDialogWithPayload(Shell parentShell, String summary, String errorMessage, PayloadProvider payloadProvider) {
        // The payload only feeds the AI prompt, and is evaluated only when the AI helper is
        // enabled.
        return presentErrorDetails(newErrorInfo(
                parentShell, summary, errorMessage, null, null, payloadProvider));
    }

    public static int showExceptionWithPayload(Shell parentShell, String summary, Throwable err, PayloadProvider payloadProvider) {
        return presentError(newErrorInfo(
                parentShell, summary,
                ThrowableUtils.appendErrorDetail("", err),
                "", err, payloadProvider));
    }

    public static int showErrorInfo(Shell parentShell, String header, ErrorDescriptor node) {
        // Three cases follow. A null node shows an error with null prompt and null exception. A
        // node without an exception shows its message with its payload. Otherwise the full error
        // is presented and logged.
        if (node == null) {
            return showThrowableError(parentShell, header, null, (Throwable) null);
        }
        if (node.exception() == null) {
            return showErrorDialogWithPayload(parentShell, header, node.message(), node.payloadProvider());
        }
        return presentError(newErrorInfo(
                parentShell, header, node.detailedMessage(),
                node.message(), node.exception(), node.payloadProvider()));
    }

    public static int showErrorWithMessage(Shell parentShell, String summary, String message, Throwable err) {
        // Shown as a WARNING through showSeverityMessage, so it bypasses error telemetry and the
        // AI button.
        return showSeverityMessage(parentShell, MessageDialogIcon.WARNING, summary, ThrowableUtils.appendErrorDetail(message, err));
    }

    public static int showException(Shell parentShell, String summary, Throwable err) {
        return showExceptionWithPayload(parentShell, summary, err, emptyPayload);
    }

    private static int presentError(ErrorDialogData errorInfo) {
        // Logs only when there is an exception, then shows the same dialog as presentErrorDetails.
        if (errorInfo.exception() != null) {
            Logger.error(errorInfo.exception());
        }
        return presentErrorDetails(errorInfo);
    }

    private static int presentErrorDetails(ErrorDialogData errorInfo) {
        // Telemetry is recorded first, even when the exception is null.
        t3.utils.logging.ErrorTelemetry.logError(errorInfo.title(), errorInfo.exception());

        MessageOptions options = DetailsDialog.builder();

        if (isAiHelperEnabled()) {
            String prompt = buildAiPrompt(errorInfo);
            // The AI button is added only for a non-blank prompt; buildAiPrompt returns "" for
            // null input.
            if (StringUtils.isNotBlank(prompt)) {
                options.setCopyable(true)
                        .setAiButtonLabel("Ask AI Helper")
                        .setOnAiRequest(() -> {
                            // Evaluated when the button is clicked; "NONE" is reported when there
                            // is no exception.
                            String typeName = errorInfo.exception() != null ? errorInfo.exception().getClass().getSimpleName() : "NONE";
                            t3.utils.logging.TelemetryReporter.INSTANCE.logAiHelperGlobalCommonErrorExplanationClicked(typeName);
                            openAiHelperChat(prompt);
                        });
            }
        }

        int result;
        if (errorInfo.exception() != null) {
            // With an exception, its message is split, and the detail part goes into the context
            // text while the main part is shown. Without one, the detailed message is shown in
            // full.
            app.utils.ErrorInfo info = ThrowableUtils.splitErrorMessage(errorInfo.message(), errorInfo.exception());
            options.setContextText(info.getDetails());
            result = DetailsDialog.showMessage(errorInfo.parentShell(), errorInfo.title(), info.getMessage(), options);
        } else {
            result = DetailsDialog.showMessage(errorInfo.parentShell(), errorInfo.title(), errorInfo.detailedMessage(), options);
        }
        return result;
    }

    /**
     * A null provider, a null result or a provider that throws all give an empty context. The
     * throwable is logged as a warning, so a failing payload cannot stop the error dialog from
     * opening.
     */
    private static ErrorContext payloadOrEmpty(PayloadProvider payloadProvider) {
        if (payloadProvider == null) {
            return ErrorContext.empty();
        }
        try {
            ErrorContext context = payloadProvider.payload();
            return context == null ? ErrorContext.empty() : context;
        } catch (Throwable t) {
            Logger.warn(t);
            return ErrorContext.empty();
        }
    }

    private static ErrorContext payloadIfAiEnabled(PayloadProvider payloadProvider) {
        // The context is used only for the AI prompt, so the provider is not called at all when
        // the helper is off.
        return isAiHelperEnabled() ? payloadOrEmpty(payloadProvider) : ErrorContext.empty();
    }

    private static ErrorDialogData newErrorInfo(Shell parent, String title, String detailedMessage,
                                                   String message, Throwable exception, PayloadProvider payloadProvider) {
        // The payload is evaluated here, once, when the error data is built, not when the dialog
        // is shown.
        return new ErrorDialogData(parent, title, detailedMessage, message, exception, payloadIfAiEnabled(payloadProvider));
    }

    private static boolean isAiHelperEnabled() {
        // Requires both an existing AppWindow instance and the AI_HELPER_GLOBAL flag.
        return app.eldanex.gui.AppWindow.getInstance() != null && app.utils.FeatureFlag.AI_HELPER_GLOBAL.isEnabled();
    }

    private static String buildAiPrompt(ErrorDialogData errorInfo) {
        if (errorInfo == null) {
            return "";
        }
        return ErrorReportFormatter.format(new ErrorInfo(errorInfo.title(),
                errorInfo.message(),
                errorInfo.detailedMessage(),
                errorInfo.exception(),
                errorInfo.context()));
    }

    private static void openAiHelperChat(String prompt) {
        if (StringUtils.isBlank(prompt)) {
            return;
        }
        // Checked again because this runs when the button is clicked, after the dialog was built.
        if (!isAiHelperEnabled()) {
            return;
        }
        app.eldanex.gui.AppWindow window = app.eldanex.gui.AppWindow.getInstance();
        if (window == null) {
            return;
        }
        window.openChat(new eldanex.gui.chatGPT.AiHelperMessage(prompt, "error_dialog"));
    }

    /** Options for {@link #open(Shell, String, String, MessageOptions)}: an error with an OK button. */
    public static MessageOptions options() {
        return DetailsDialog.builder();
    }

    /** Shows the message with those options and returns the index of the pressed button. */
    public static int open(Shell parentShell, String title, String message, MessageOptions options) {
        // Returns -1 without showing anything when the parent shell is disposed.
        if (SwtUtils.isDisposed(parentShell)) {
            return -1;
        }
        return DetailsDialog.showMessage(parentShell, title, message, options);
    }

    public static void showWarningOptional(Shell parentShell, String title, String text, boolean popup) {
        // popup true shows a DetailsDialog warning; false uses JFace's plain
        // MessageDialog.openWarning.
        if (popup) {
            MessageDialogs.showSeverityMessage(parentShell, MessageDialogIcon.WARNING, title, text);
        } else {
            MessageDialog.openWarning(parentShell, title, text);
        }
    }

    public static void showWarning(Shell parentShell, String title, String text) {
        // Defaults to the DetailsDialog warning.
        showWarningOptional(parentShell, title, text, true);
    }

    public static void showInfo(Shell parentShell, String title, String text) {
        // Does nothing for a disposed parent, so focus is restored only when the dialog was
        // actually shown.
        if (SwtUtils.isDisposed(parentShell)) {
            return;
        }
        MessageDialog.openInformation(parentShell, title, text);
        t3.utils.swt.SwtUtils.restoreFocus(parentShell);
    }

    public static boolean confirmYesNo(Shell shell, String title, String prompt) {
        // Yes is index 0, so only Yes returns true; No or any other result returns false.
        int result = showChoice(shell, title, prompt, MessageDialog.QUESTION,
                new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0);
        return result == 0;
    }

    public static Boolean askYesNoCancel(Shell shell, String title, String prompt) {
        int result = showChoice(shell, title, prompt, MessageDialog.QUESTION_WITH_CANCEL,
                new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
        t3.utils.swt.SwtUtils.restoreFocus(shell);
        // Example mappings: 0 (Yes) gives TRUE, 1 (No) gives FALSE, and 2 (Cancel) or any other
        // result, such as -1, gives null.
        return result == 0 ? Boolean.TRUE : result == 1 ? Boolean.FALSE : null;
    }

    public static boolean confirmOkCancel(Shell shell, String title, String prompt) {
        int result = showChoice(shell, title, prompt, MessageDialog.CONFIRM,
                new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
        return result == 0;
    }

    public static boolean confirmCustomYes(Shell shell, String title, String prompt, String buttonLabel) {
        // Same as confirmCustomOk except for the CONFIRM alert kind.
        return showCustomButtonDialog(shell, title, prompt, buttonLabel, MessageDialog.CONFIRM);
    }

    public static boolean confirmCustomOk(Shell shell, String title, String prompt, String label) {
        // Uses the WARNING alert kind instead of CONFIRM.
        return showCustomButtonDialog(shell, title, prompt, label, MessageDialog.WARNING);
    }

    public static Function<Composite, Object> createLinkContent(String linkHtml) {
        // The returned callback builds a nested composite holding a wrapping SWT Link, whose text
        // may carry anchor markup. It registers the SwtUtils link listener and returns the
        // composite as the dialog body.
        return parent -> {
            Composite nested = new Composite(parent, SWT.NONE);
            nested.setLayout(GridLayoutBuilder.fillDefaults().create());
            Link link = new Link(nested, SWT.WRAP);
            GridData linkGridData = GridDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.BEGINNING)
                    .grab(true, false)
                    .create();
            link.setLayoutData(linkGridData);
            link.setText(linkHtml);
            SwtUtils.addLinkListener(link);
            return nested;
        };
    }
}
