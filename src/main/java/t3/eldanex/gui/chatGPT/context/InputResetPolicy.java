package t3.eldanex.gui.chatGPT.context;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Policy: decide what to do to the prompt input text.
 * Pure logic, no SWT dependency.
 */
final class InputResetPolicy {

    private InputResetPolicy() {
    }

    /**
     * Resolve the reset action for the prompt input.
     * <p>
     * Returns {@link PromptEditAction#KEEP_AS_IS} when there is input. Otherwise returns
     * {@link PromptEditAction#CLEAR_ACTIVE_TEXT} when {@code isPlaceholder} is set, and
     * {@link PromptEditAction#RESET_PLACEHOLDER} when it is not.
     */
    static PromptEditAction resolveResetAction(@Nullable String currentInput, boolean isPlaceholder) {
        // isNotEmpty rather than isNotBlank, so input made only of whitespace is kept.
        if (StringUtils.isNotEmpty(currentInput)) {
            return PromptEditAction.KEEP_AS_IS;
        }
        if (isPlaceholder) {
            return PromptEditAction.CLEAR_ACTIVE_TEXT;
        }
        return PromptEditAction.RESET_PLACEHOLDER;
    }
}
