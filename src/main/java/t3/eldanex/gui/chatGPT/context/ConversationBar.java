/*
 * Builds and refreshes the helper's header: a title row with a toolbar, and a foldable row with a
 * read-only combo of conversations plus rename and delete buttons. Both rows go into the host's
 * container, and each action is handed to a callback from the host. refreshView rebuilds the combo
 * from the host's conversations and keeps conversationIds in step with it, so a selected index
 * maps back to an id. All other methods work on widgets that build creates, so build runs first.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The header of the global AI Helper: its title, the conversations to switch between, and the
 * actions new, rename, delete, settings, pop out and close. The conversation row can be folded.
 */
final class ConversationBar {

	/**
	 * Source of the container, cursor, title, configuration check, conversation list and every
	 * action callback the bar calls.
	 */
	private final ValidatorUtil host;
	private Composite header;
	private Label titleLabel;
	private ToolItem expandItem;
	private ToolItem newItem;
	private ToolItem popOutItem;
	private ToolItem closeItem;
	private Composite conversationRow;
	private Combo conversationCombo;
	/**
	 * Kept parallel to the combo's items: index i in the combo is the conversation with id
	 * conversationIds.get(i).
	 */
	private final List<String> conversationIds = new ArrayList<>();
	private boolean expanded = true;
	private UndockableTab dockHandler;
	/**
	 * Whether the dock handler has moved the helper into its own window; the title and the pop-out
	 * icon follow it.
	 */
	private boolean poppedOut;

	ConversationBar(ValidatorUtil host) {
		this.host = host;
	}

	void build() {
		header = new Composite(host.container(), SWT.NONE);
		header.setLayout(GridLayoutBuilder.create().columns(2).margins(6, 4).build());
		header.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		titleLabel = new Label(header, SWT.NONE);
		titleLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		ToolBar bar = new ToolBar(header, SWT.FLAT);
		bar.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
		bar.setCursor(host.handCursor());
		expandItem = item(bar, IconKey.ExpandDown, "Hide conversations", this::toggleExpanded);
		newItem = item(bar, IconKey.AiHelperChat, "New conversation", host.onNewConversation());
		item(bar, IconKey.CogWheel, "Configure", () -> host.openSettings().accept(header.getShell()));
		popOutItem = item(bar, IconKey.TabPopOut, "Pop out", this::togglePopOut);
		// Stays disabled until setDockHandler supplies a non-null handler.
		popOutItem.setEnabled(false);
		closeItem = item(bar, null, "Close", host.onClose());
		closeItem.setText("\u00d7");

		conversationRow = new Composite(host.container(), SWT.NONE);
		conversationRow.setLayout(GridLayoutBuilder.create().columns(2).margins(6, 0).build());
		conversationRow.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		conversationCombo = new Combo(conversationRow, SWT.READ_ONLY | SWT.DROP_DOWN);
		conversationCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		conversationCombo.setToolTipText("Conversations");
		conversationCombo.addListener(SWT.Selection, e -> {
			int index = conversationCombo.getSelectionIndex();
			// The index is -1 when nothing is selected, so the range check keeps a bad index out
			// of the id list.
			if (index >= 0 && index < conversationIds.size()) {
				host.onConversationSelected().accept(conversationIds.get(index));
			}
		});
		ToolBar rowBar = new ToolBar(conversationRow, SWT.FLAT);
		rowBar.setCursor(host.handCursor());
		item(rowBar, null, "Rename conversation", this::rename).setText("Rename");
		item(rowBar, null, "Delete conversation", host.onDelete()).setText("Delete");
	}

	private static ToolItem item(ToolBar bar, IconKey icon, String tooltip, Runnable action) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		if (icon != null) {
			item.setImage(IconRegistry.getImage(icon));
		}
		item.setToolTipText(tooltip);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	/** Shows the title and the stored conversations, with the active one selected. */
	void refreshView() {
		if (SwtUtils.isDisposed(header)) {
			return;
		}
		// The title depends on poppedOut, which is why togglePopOut calls refreshView after
		// flipping it.
		titleLabel.setText(host.title().getTitle(poppedOut));
		titleLabel.setToolTipText(host.isConfigured().getAsBoolean() ? null
				: "The AI Helper is not configured: open the settings to add an API key");
		// Titles that collide are numbered, as in the conversation tabs.
		ConversationList list = ConversationTabs.buildTabs(host.conversations().get());
		// Ids and titles are refilled together so indexes stay aligned; for ids [a, b, c] with
		// selectedIndex 1, the combo selects b's title.
		conversationIds.clear();
		List<String> titles = new ArrayList<>();
		for (ConversationItem item : list.items()) {
			conversationIds.add(item.id());
			titles.add(TitleFormatter.previewTitle(item.label()));
		}
		int selected = list.selectedIndex();
		conversationCombo.setItems(titles.toArray(new String[0]));
		// With -1 the combo is left without a selection.
		if (selected >= 0) {
			conversationCombo.select(selected);
		}
		header.layout(true);
		conversationRow.layout(true);
	}

	private void rename() {
		int index = conversationCombo.getSelectionIndex();
		// The starting text is the previewed title shown in the combo, not necessarily the stored
		// title.
		String current = index >= 0 ? conversationCombo.getItem(index) : "";
		// Editing is flagged for the dialog's lifetime and cleared in finally, even if the dialog
		// throws.
		host.setEditing().accept(true);
		try {
			InputDialog dialog = new InputDialog(header.getShell(), "Rename conversation", "Title:", current,
					text -> text == null || text.isBlank() ? "Enter a title" : null);
			if (dialog.open() == IDialogConstants.OK_ID) {
				// The validator rejects blank input before OK is possible, so only a non-blank,
				// stripped title reaches the callback.
				host.onTitleEdited().accept(dialog.getValue().strip());
			}
		} finally {
			host.setEditing().accept(false);
		}
	}

	private void toggleExpanded() {
		expanded = !expanded;
		((org.eclipse.swt.layout.GridData) conversationRow.getLayoutData()).exclude = !expanded;
		conversationRow.setVisible(expanded);
		expandItem.setImage(IconRegistry.getImage(expanded ? IconKey.ExpandDown : IconKey.ExpandRight));
		expandItem.setToolTipText(expanded ? "Hide conversations" : "Show conversations");
		// Lays out the whole container and its children so the rows below move up or down.
		host.container().layout(true, true);
	}

	boolean isExpanded() {
		return expanded;
	}

	/** Creating a conversation is not possible while an answer is generated. */
	void setNewItemEnabled(boolean enabled) {
		// The checks let this be called after the widgets are disposed.
		if (!SwtUtils.isDisposed(newItem)) {
			newItem.setEnabled(enabled);
		}
		if (!SwtUtils.isDisposed(conversationCombo)) {
			conversationCombo.setEnabled(enabled);
		}
	}

	/** When hosted by the main window, that window closes the helper, not the bar. */
	void disposeCloseItem() {
		if (!SwtUtils.isDisposed(closeItem)) {
			closeItem.dispose();
		}
	}

	/** Lets the pop-out item move the helper into its own window and back. */
	void setDockHandler(UndockableTab tab) {
		this.dockHandler = tab;
		if (!SwtUtils.isDisposed(popOutItem)) {
			popOutItem.setEnabled(tab != null);
		}
	}

	private void togglePopOut() {
		// Without a handler the item is disabled and this does nothing.
		if (dockHandler == null) {
			return;
		}
		if (poppedOut) {
			dockHandler.dock();
		} else {
			dockHandler.open(header.getDisplay());
		}
		// The flag flips only after dock or open returns, so an exception leaves the state
		// unchanged.
		poppedOut = !poppedOut;
		popOutItem.setImage(IconRegistry.getImage(poppedOut ? IconKey.TabPopIn : IconKey.TabPopOut));
		popOutItem.setToolTipText(poppedOut ? "Pop in" : "Pop out");
		refreshView();
	}
}
