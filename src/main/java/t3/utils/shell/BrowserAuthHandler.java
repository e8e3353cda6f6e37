/*
 * Drives a browser sign-in started by a shell command: outputCollector gathers the shell's output,
 * promptHandler runs when the shell goes idle and, once a collected line mentions "waiting", pulls
 * an https address and a code from the text and shows them, and cancelHandler closes what was
 * shown. ShellAuthenticator registers the prompt and cancel handlers as the session's idle and
 * finish callbacks. Windows are created and closed on the UI thread through
 * SwtUtils.runOnUiThread.
 */
package t3.utils.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import app.utils.ElementCallback;
import t3.utils.gui.dialogs.DetailsDialog;
import t3.utils.swt.SwtUtils;

public class BrowserAuthHandler {

    /**
     * The window that shows a device code with its sign-in address (the connection window's
     * device-code prompt). The user interface sets it once with {@link #setDeviceCodeUi}; without
     * it the shell's sign-in output is shown as it is.
     */
    public interface DeviceCodeUi {
        /** Opens a window with the address and the code; gives something that closes it. */
        Runnable show(String url, String userCode, String authDatabase);
    }

    /**
     * Static, so one setting is shared by every handler; promptHandler reads it once per prompt.
     */
    private static volatile DeviceCodeUi deviceCodeUi;

    public static void setDeviceCodeUi(DeviceCodeUi ui) {
        deviceCodeUi = ui;
    }

    private final List<String> outputLines = new ArrayList<>();
    /**
     * Closer returned by DeviceCodeUi.show; when set, cancelHandler runs it instead of closing
     * authDialog.
     */
    private volatile Runnable pendingAuth;
    private volatile DetailsDialog authDialog;
    /**
     * Cleared the first time a "waiting" line is seen, so at most one window opens per handler.
     */
    private volatile boolean awaitingPrompt = true;
    private String authDatabase = "";

    public Consumer<String> outputCollector() {
        return line -> {
            if (line != null) {
                outputLines.add(line);
            }
        };
    }

    /**
     * Ignores its argument; only one of the two windows can exist, because promptHandler takes
     * exactly one branch.
     */
    public Consumer<Object> cancelHandler() {
        return value -> SwtUtils.runOnUiThread(() -> {
            if (pendingAuth != null) {
                pendingAuth.run();
            } else if (authDialog != null) {
                authDialog.close();
            }
        });
    }

    public void setAuthDatabase(String authDatabase) {
        this.authDatabase = authDatabase;
    }

    public Consumer<Object> promptHandler() {
        return value -> {
            if (!awaitingPrompt) {
                return;
            }
            boolean hasWaiting = outputLines.stream()
                    .anyMatch(line -> line.toLowerCase().contains("waiting"));
            if (!hasWaiting) {
                return;
            }
            awaitingPrompt = false;

            // Lines are joined with no separator, so any line breaks come from the collected lines
            // themselves.
            String output = String.join("", outputLines);
            String url = extractUrl(output);
            String verificationCode = extractVerificationCode(output);
            DeviceCodeUi ui = deviceCodeUi;
            // Falls back to a details dialog with the raw output when the address or code is
            // missing or blank, or no DeviceCodeUi is set.
            if (StringUtils.isBlank(url) || StringUtils.isBlank(verificationCode) || ui == null) {
                SwtUtils.runOnUiThread(() -> {
                    Display display = Display.getCurrent();
                    authDialog = new DetailsDialog(display.getActiveShell(),
                            "Complete authentication in the browser",
                            "Browser authentication needed\n" + output,
                            display.getSystemImage(SWT.ICON_INFORMATION));
                    authDialog.open();
                });
            } else {
                SwtUtils.runOnUiThread(() -> pendingAuth = ui.show(url, verificationCode, authDatabase));
            }
        };
    }

    private String extractVerificationCode(String output) {
        if (output == null) return null;
        // The search for "code" ignores case, but the pattern needs upper-case letters or digits;
        // for "Enter the code AB12CD34 now" the text after "code" yields AB12CD34.
        int index = output.toLowerCase().indexOf("code");
        if (index == -1) return null;
        String afterCode = output.substring(index + 4);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b[A-Z0-9]{6,}\\b").matcher(afterCode);
        return m.find() ? m.group() : null;
    }

    private String extractUrl(String output) {
        if (output == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https://[^\\s]+").matcher(output);
        return m.find() ? m.group() : null;
    }

    public BooleanSupplier cancelSupplier() {
        // Never asks for cancellation.
        return () -> false;
    }

    public ElementCallback errorHandler() {
        return (shellId, line, ex) -> Logger.error((Throwable) ex, "{}: {}", shellId, line);
    }
}
