package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabRegistry;
import t3.utils.swt.SwtUtils;

/**
 * The global AI Helper's side of the context-lock section: its container, the attached context and
 * the workspace's active tab, which it follows while the composite lives.
 */
final class AiHelpSectionHost implements AiHelpContext, ActiveTabSource {

	private final Composite container;
	private final Composite owner;
	private final AttachedTabSelection selection;
	private final SchemaScanner schemas;
	private final Runnable onStateChanged;
	private final Runnable onRemoveWorkingTab;

	AiHelpSectionHost(Composite container, Composite owner, AttachedTabSelection selection, SchemaScanner schemas,
			Runnable onStateChanged, Runnable onRemoveWorkingTab) {
		this.container = container;
		this.owner = owner;
		this.selection = selection;
		this.schemas = schemas;
		// Wraps the caller's callback so the schema scan always runs before it.
		this.onStateChanged = () -> {
			// A new working tab may bring a collection whose schema is not scanned yet.
			this.schemas.scanAllEnabled();
			onStateChanged.run();
		};
		this.onRemoveWorkingTab = onRemoveWorkingTab;
	}

	@Override
	public Composite getParent() {
		return container;
	}

	@Override
	public AttachedTabSelection getContextModel() {
		return selection;
	}

	@Override
	public ActiveTabSource getActiveTabSource() {
		return this;
	}

	@Override
	public Runnable getWidgetOptions() {
		return onRemoveWorkingTab;
	}

	@Override
	public AttachedTabSelection getSelectionPanel() {
		return selection;
	}

	@Override
	public Runnable getOnStateChanged() {
		return onStateChanged;
	}

	@Override
	public GeneratedTarget current() {
		// Read from the registry on every call; nothing is cached here.
		return TabRegistry.getInstance().getActiveSnapshot();
	}

	@Override
	public void subscribe(Consumer<GeneratedTarget> listener) {
		// The listener runs later through asyncExec and is skipped if owner was disposed in the
		// meantime.
		Consumer<GeneratedTarget> onUiThread = target -> SwtUtils.asyncExec(owner, () -> {
			if (!SwtUtils.isDisposed(owner)) {
				listener.accept(target);
			}
		});
		TabRegistry.getInstance().addListener(onUiThread);
		// Unregisters when owner is disposed, so the shared registry stops notifying a disposed
		// panel.
		owner.addDisposeListener(e -> TabRegistry.getInstance().removeListener(onUiThread));
	}
}
