/*
 * Fluent option bag for a message dialog: each setter stores its value in a public field and
 * returns this, so calls can be chained. Defaults are an error icon, a single OK button,
 * cancellable, no help text, the AI helper button shown with its default label, and not copyable.
 */
package t3.utils.gui.connection;

import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;

public class MessageOptions {
    public MessageDialogIcon severity = MessageDialogIcon.ERROR;
    public String[] buttonLabels = new String[] { IDialogConstants.OK_LABEL };
    public boolean cancellable = true;
    public String helpText = null;
    public boolean showAiHelper = true;
    public boolean copyable = false;
    public String aiButtonLabel = "Ask AI Helper";
    public Runnable onAiRequest = null;
    public String contextText = null;

    public MessageOptions setSeverity(MessageDialogIcon severity) {
        this.severity = severity;
        return this;
    }

    public MessageOptions setButtons(String firstButtonText, String... buttonTexts) {
        // The first label is a separate parameter, so at least one button is always given; for
        // example, setButtons("Retry", "Close") yields [Retry, Close].
        this.buttonLabels = Stream.concat(Stream.of(firstButtonText), Stream.of(buttonTexts)).toArray(String[]::new);
        return this;
    }

    public MessageOptions setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public MessageOptions setHelpText(String helpText) {
        this.helpText = helpText;
        return this;
    }

    public MessageOptions setShowAiHelper(boolean showAiHelper) {
        this.showAiHelper = showAiHelper;
        return this;
    }

    public MessageOptions setCopyable(boolean copyable) {
        this.copyable = copyable;
        return this;
    }

    public MessageOptions setAiButtonLabel(String label) {
        // Null leaves the current label unchanged.
        if (label != null) {
            this.aiButtonLabel = label;
        }
        return this;
    }

    public MessageOptions setOnAiRequest(Runnable onAiRequest) {
        this.onAiRequest = onAiRequest;
        return this;
    }

    public MessageOptions setContextText(String contextText) {
        this.contextText = contextText;
        return this;
    }

    public MessageOptions withIcon(MessageDialogIcon severity) {
        return setSeverity(severity);
    }

    /** One button with that label. */
    public MessageOptions withButtonLabel(String label) {
        return setButtons(label);
    }
}
