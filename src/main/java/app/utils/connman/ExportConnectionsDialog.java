/*
 * Lets the user choose a file and writes the chosen saved connections to it as XML, reporting the
 * outcome in message boxes. The connections must be set with setConnections before open is called.
 * open refuses an empty list, asks for a save path and hands it to export. export serialises a
 * copy of the list with the store's XStream. Any I/O or runtime failure is logged and shown, and
 * open then returns false.
 */
package app.utils.connman;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Export of saved connections to a file (the connection list format, without passwords), which
 * Import reads back.
 */
public class ExportConnectionsDialog {

	private final Shell shell;
	private final ConnectionStore store;
	/**
	 * Replaced as a whole by setConnections; open stops with a hint while it is empty.
	 */
	private final List<ConnectionDescriptor> connections = new ArrayList<>();

	public ExportConnectionsDialog(Shell shell, ConnectionStore store) {
		this.shell = shell;
		this.store = store;
	}

	public void setConnections(Collection<ConnectionDescriptor> connections) {
		// Clearing first makes a second call replace the list rather than add to it.
		this.connections.clear();
		this.connections.addAll(connections);
	}

	/** Asks for the file and writes it; false when nothing was written. */
	public boolean open() {
		if (connections.isEmpty()) {
			MessageDialog.openInformation(shell, "Export Connections", "Please select the connections to export.");
			return false;
		}
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Export Connections");
		dialog.setFilterExtensions(new String[] { "*.xml" });
		dialog.setFileName("connections.xml");
		dialog.setOverwrite(true);
		String file = dialog.open();
		// A null path means the user cancelled the file dialog.
		if (file == null) {
			return false;
		}
		try {
			export(Path.of(file));
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Cannot export the connections to {}", file);
			MessageDialog.openError(shell, "Export Connections", "The connections could not be exported: " + e.getMessage());
			return false;
		}
		MessageDialog.openInformation(shell, "Export Connections", connections.size() + " connection(s) exported to " + file);
		return true;
	}

	void export(Path file) throws IOException {
		// try-with-resources closes the writer even when toXML throws, so the file is never left
		// open.
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			store.createXStream().toXML(new ArrayList<>(connections), out);
		}
	}
}
