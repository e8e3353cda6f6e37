package t3.eldanex.gui.chatGPT.context;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

/**
 * What the mention popup controller works with: the input it reads mentions from, the attached
 * context it changes, the sidebar widget it is anchored to, and the callbacks for a toggled item,
 * a closed tab and a missing tab.
 */
final class ChatPanel {

	private final ChatInputPanel editor;
	private final Shell shell;
	private final AttachedTabSelection selection;
	private final AiHelpSection owner;
	private final Consumer<ContextItem> onSelectionChanged;
	private final Consumer<UUID> onUuidChanged;
	private final Runnable onMissingTab;

	ChatPanel(ChatInputPanel editor, Shell shell, AttachedTabSelection selection, AiHelpSection owner,
			Consumer<ContextItem> onSelectionChanged, Consumer<UUID> onUuidChanged, Runnable onMissingTab) {
		this.editor = editor;
		this.shell = shell;
		this.selection = selection;
		this.owner = owner;
		this.onSelectionChanged = onSelectionChanged;
		this.onUuidChanged = onUuidChanged;
		this.onMissingTab = onMissingTab;
	}

	ChatInputPanel getEditor() {
		return editor;
	}

	Shell getShell() {
		return shell;
	}

	AttachedTabSelection getSelection() {
		return selection;
	}

	AiHelpSection getOwner() {
		return owner;
	}

	Consumer<ContextItem> getOnSelectionChanged() {
		return onSelectionChanged;
	}

	Consumer<UUID> getOnUuidChanged() {
		return onUuidChanged;
	}

	Runnable getOnMissingTab() {
		return onMissingTab;
	}
}
