/*
 * Lets the user pick a source, read its connections into a checklist, and on OK add the checked
 * ones to the store under the given folder. createDialogArea builds the source combo, the Find
 * button, the connection-string field, a checkbox table and a status label. The table's input is
 * the shared list found, which findConnections clears and refills before refreshing the table and
 * checking every row. okPressed then turns each checked entry into a new node of the folder and
 * appends all of them to the store in one insert.
 */
package app.utils.connman;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.gui.connection.AutoSizedDialog;

/**
 * Import of connections into a folder of the Connection Manager: from MongoDB Compass or NoSQLBooster
 * (their settings in the user's home), from a file written by Export, or from a connection string.
 * The user checks the connections to import.
 */
public class ImportConnectionsDialog extends AutoSizedDialog {

	/**
	 * findConnections matches the first three entries by their exact text; any other entry,
	 * "Connection string" included, falls to the switch's default branch.
	 */
	private static final String[] SOURCES = { "MongoDB Compass", "NoSQLBooster", "Exported file", "Connection string" };

	private final ConnectionStore store;
	private final ConnectionDescriptor folder;
	/**
	 * This list object is the table's input, so it is refilled in place and the table is refreshed
	 * afterwards, never replaced.
	 */
	private final List<ConnectionDescriptor> found = new ArrayList<>();

	private Combo sourceCombo;
	private Text uriText;
	private CheckboxTableViewer table;
	private Label statusLabel;

	/** @param folder where the imported connections go (the root: at the top) */
	public ImportConnectionsDialog(Shell shell, ConnectionStore store, ConnectionDescriptor folder) {
		super(shell);
		this.store = store;
		this.folder = folder;
		setTitle("Import Connections");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("Import from:");
		sourceCombo = new Combo(area, SWT.READ_ONLY);
		sourceCombo.setItems(SOURCES);
		sourceCombo.select(0);
		Button find = new Button(area, SWT.PUSH);
		find.setText("&Find");
		find.addListener(SWT.Selection, e -> findConnections());
		uriText = new Text(area, SWT.BORDER);
		uriText.setMessage("mongodb://host:port/");
		uriText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		table = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		tableData.heightHint = 200;
		tableData.widthHint = 450;
		table.getTable().setLayoutData(tableData);
		table.setContentProvider(ArrayContentProvider.getInstance());
		table.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				ConnectionDescriptor connection = (ConnectionDescriptor) element;
				return StringUtils.defaultString(connection.getName()) + "  (" + StringUtils.defaultString(connection.getDisplayHost()) + ")";
			}
		});
		table.setInput(found);
		statusLabel = new Label(area, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return area;
	}

	/** Reads the connections of the chosen source into the list, all checked. */
	void findConnections() {
		// Clearing first means a failed or cancelled read leaves an empty table rather than the
		// previous results.
		found.clear();
		String source = sourceCombo.getText();
		try {
			switch (source) {
				case "MongoDB Compass" -> found.addAll(castAll(CompassConnectionImporter.getInstance().getConnections()));
				case "NoSQLBooster" -> found.addAll(castAll(NoSQLBoosterConnectionSource.getInstance().getConnections()));
				case "Exported file" -> readExportedFile();
				// The connection string carries no name of its own, so its display host becomes
				// the name; a RuntimeException from parsing lands in the catch below.
				default -> {
					ConnectionSettings settings = ConnectionUtils.fromUri(uriText.getText());
					settings.setName(settings.getDisplayHost());
					found.add(settings);
				}
			}
			statusLabel.setText(found.isEmpty() ? "No connections found in " + source + "." : found.size() + " connection(s) found.");
		} catch (RuntimeException e) {
			Logger.info(e, "Cannot read connections from {}", source);
			statusLabel.setText("No connections could be read: " + e.getMessage());
		}
		// This runs even after a failure, so the table shows whatever found holds now, every row
		// checked.
		table.refresh();
		table.setAllChecked(true);
		statusLabel.getParent().layout();
	}

	/**
	 * Casts the list as it is, without copying it or checking its elements.
	 */
	@SuppressWarnings("unchecked")
	private static List<ConnectionDescriptor> castAll(List<?> connections) {
		return (List<ConnectionDescriptor>) connections;
	}

	@SuppressWarnings("unchecked")
	private void readExportedFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.xml" });
		String file = dialog.open();
		// A cancelled file dialog returns null; found stays empty and the status then says no
		// connections were found.
		if (file == null) {
			return;
		}
		try (InputStream in = Files.newInputStream(Path.of(file))) {
			// The file is read as one list. Folders are skipped, so the imported connections all
			// land flat in the target folder.
			for (ConnectionDescriptor connection : (List<ConnectionDescriptor>) store.createXStream().fromXML(in)) {
				if (!connection.isFolder()) {
					found.add(connection);
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Adds the checked connections (as new entries) to the folder. */
	@Override
	protected void okPressed() {
		List<ConnectionDescriptor> imported = new ArrayList<>();
		for (Object element : table.getCheckedElements()) {
			ConnectionDescriptor connection = (ConnectionDescriptor) element;
			// A fresh random id keeps the entries apart from existing nodes, even when the same
			// exported file is imported twice.
			connection.setId(UUID.randomUUID());
			// A null parent id puts the connection at the top level, used for both no folder and
			// the root.
			connection.setParentId(folder == null || folder == store.getHierarchy().getRoot() ? null : folder.getId());
			connection.setImported(true);
			imported.add(connection);
		}
		if (!imported.isEmpty()) {
			// Inserting at the current node count appends the connections after every existing
			// node; nothing is inserted when no row is checked.
			store.insertConnections(store.getAllNodes().size(), imported);
		}
		super.okPressed();
	}
}
