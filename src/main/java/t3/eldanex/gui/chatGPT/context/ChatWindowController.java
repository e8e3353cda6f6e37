package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

import app.utils.PlatformUtils;

/**
 * Keys and context changes of the global AI Helper's input: Ctrl/Cmd+K opens or closes the mention
 * popup, Ctrl/Cmd+Shift+K clears the attached context, other keys go to the popup while it is
 * open; every edit lets the popup follow the mention under the caret.
 */
final class ChatWindowController {

	private final ChatWindowHost host;

	ChatWindowController(ChatWindowHost host) {
		this.host = host;
	}

	/** @return whether the key was handled and must not reach the text field */
	boolean handleKey(KeyEvent e) {
		MentionPopupController popup = host.mentionPopup().get();
		// Without a popup no key is handled, not even Ctrl/Cmd+K.
		if (popup == null) {
			return false;
		}
		// Command on Mac, Control everywhere else.
		int primary = PlatformUtils.isMac() ? SWT.COMMAND : SWT.CONTROL;
		// Either letter case counts.
		boolean k = e.keyCode == 'k' || e.keyCode == 'K';
		if (k && (e.stateMask & primary) != 0) {
			if ((e.stateMask & SWT.SHIFT) != 0) {
				clearContext();
			} else {
				popup.onTriggerKey();
			}
			// The shortcut is always consumed, so no k is typed.
			return true;
		}
		return popup.handleKeyEvent(e, host.onChanged());
	}

	/** The text or the caret changed. */
	void onActivate() {
		MentionPopupController popup = host.mentionPopup().get();
		if (popup != null) {
			popup.onEditorTextChanged();
		}
	}

	/** An item was attached or detached in the popup; {@code null} when all were cleared. */
	void onTabChosen(ContextItem item) {
		host.resetPlaceholder().run();
		host.schemas().scanAllEnabled();
		if (host.sidebar() != null) {
			host.sidebar().refreshWidget();
		}
		host.onChanged().run();
	}

	/** Drops the working tab from the context. */
	void onEscape() {
		// Listeners run only when clearSelection returns true.
		if (host.selection().clearSelection()) {
			onTabChosen(null);
		}
	}

	private void clearContext() {
		// Clears both the attached tabs and the working tab; onTabChosen(null) always runs
		// afterwards.
		host.selection().clearTabs();
		host.selection().clearSelection();
		onTabChosen(null);
	}
}
