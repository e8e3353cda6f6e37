package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

/**
 * What the conversation of the global AI Helper needs from its composite: the input and the
 * transcript, the key of the conversation's chat memory, the system prompt with the attached
 * context, and the callbacks for reset, start, sent messages, busy state and enabled controls.
 */
public record ComposeDependencies(
		ChatInputPanel inputPanel,
		ChatTranscript transcript,
		Supplier<String> keySupplier,
		Runnable onReset,
		Runnable onStarted,
		Supplier<String> systemPromptSupplier,
		Supplier<Shell> shellSupplier,
		BooleanSupplier isDisposed,
		BooleanSupplier shouldResetConnection,
		Consumer<Boolean> setControlsEnabled,
		Supplier<List<ContextItem>> itemsSupplier,
		Consumer<String> onMessageSent,
		Supplier<CompletableFuture<Void>> futureSupplier,
		Consumer<Boolean> setBusy) {
}
