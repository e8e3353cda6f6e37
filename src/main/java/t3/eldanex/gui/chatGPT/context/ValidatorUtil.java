package t3.eldanex.gui.chatGPT.context;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * What the conversation bar of the global AI Helper is built in and calls: the owner and the
 * container, the hand cursor, the title, and the actions new, close, settings, switch, rename and
 * delete.
 */
record ValidatorUtil(
		Composite owner,
		Composite container,
		Cursor handCursor,
		PromptTitle title,
		Runnable onNewConversation,
		Runnable onClose,
		Consumer<Shell> openSettings,
		BooleanSupplier isConfigured,
		Consumer<Boolean> setEditing,
		Supplier<AiSessionState> conversations,
		Consumer<String> onConversationSelected,
		Consumer<String> onTitleEdited,
		Runnable onDelete) {
}
