package app.utils.connman;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Watches the clipboard while the Connection Manager is shown: when its window becomes active and
 * the clipboard holds a MongoDB connection string not offered before, the user may create a
 * connection from it (in the editor, filled in from the string).
 */
class ClipboardConnectionListener extends ShellAdapter {

	final AbstractConnectionManager owner;
	private final Shell shell;

	ClipboardConnectionListener(AbstractConnectionManager owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	@Override
	public void shellActivated(ShellEvent e) {
		// Only the MongoDB manager takes connection strings. Other managers ignore the clipboard.
		if (!(owner.getManager() instanceof MongoConnectionManager)) {
			return;
		}
		// A Clipboard holds native resources, so it is disposed right after the read, even when
		// the read fails.
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		String text;
		try {
			// With no text on the clipboard the result is "", which fails the prefix check below.
			text = StringUtils.trimToEmpty((String) clipboard.getContents(TextTransfer.getInstance()));
		} finally {
			clipboard.dispose();
		}
		// lastTitle is static, so a string already offered is skipped in every manager window.
		if (!(text.startsWith("mongodb://") || text.startsWith("mongodb+srv://")) || text.equals(AbstractConnectionManager.lastTitle)) {
			return;
		}
		// Each connection string is offered once.
		AbstractConnectionManager.lastTitle = text;
		// lastTitle is set before parsing and asking, so an invalid or declined string is not
		// offered again either.
		ConnectionSettings settings;
		try {
			settings = ConnectionUtils.fromUri(text);
		} catch (IllegalArgumentException ex) {
			Logger.debug(ex, "The clipboard holds no valid connection string");
			return;
		}
		if (!AbstractConnectionManager.offerClipboardConnection(shell)) {
			return;
		}
		// Becomes "", so the editor starts without a name.
		settings.setName(null);
		if (owner.getManager().editConnection(settings, owner.getAllNodes())) {
			owner.selectNode(settings);
		}
	}
}
