package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.chatGPT.model.ChatContext;
import t3.utils.export.source.CollectionRef;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The source of the per-tab AI Helper: the collection whose schema goes with the question. It
 * shows the connection and database, and lets the user pick another collection of that database.
 */
class SourcePanel extends Composite {

	private final Runnable onStateChanged;
	private final Runnable onSourceChanged;
	private final List<CollectionRef> collections = new ArrayList<>();
	private final Label location;
	private final Combo collectionCombo;
	private MongoServerConnection connection;
	private UUID connectionId;

	/**
	 * The connection id is not read from the connection here; it stays null until setConnectionId
	 * or setConnection sets it.
	 */
	SourcePanel(Composite parent, Object owner, MongoServerConnection connection, Runnable onStateChanged,
			Runnable onSourceChanged) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.onStateChanged = onStateChanged;
		this.onSourceChanged = onSourceChanged;
		setLayout(GridLayoutBuilder.create().columns(3).build());
		Label title = new Label(this, SWT.NONE);
		title.setText("Source:");
		location = new Label(this, SWT.NONE);
		location.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
		collectionCombo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		collectionCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		collectionCombo.addListener(SWT.Selection, e -> onCollectionChosen());
	}

	void setConnectionId(UUID connectionId) {
		this.connectionId = connectionId;
	}

	void setConnection(MongoServerConnection connection) {
		this.connection = connection;
		// A null connection keeps the previous id, so a collection chosen afterwards still carries
		// it.
		if (connection != null) {
			this.connectionId = connection.getId();
		}
	}

	/** The collections whose schema goes with the question; changed in place by the owner. */
	List<CollectionRef> getCollections() {
		return collections;
	}

	/**
	 * The connection must not be null, since its id is read directly. All source collections are
	 * replaced by this one.
	 */
	void selectCollection(MongoServerConnection connection, String database, String collection) {
		setConnection(connection);
		collections.clear();
		collections.add(new CollectionRef(connection.getId(), database, collection));
		setUp();
	}

	/** Shows the current source and the collections of its database to choose from. */
	void setUp() {
		// Once the panel is disposed, its widgets must not be touched, because SWT throws on
		// disposed widgets.
		if (SwtUtils.isDisposed(this)) {
			return;
		}
		ChatContext info = getSourceInfo();
		// The label reads, for example, "Local > shop". With no database it shows only the
		// connection name, and with neither it is empty.
		location.setText((info.getConnectionName() != null ? info.getConnectionName() : "")
				+ (info.getDatabaseName() != null ? " > " + info.getDatabaseName() : ""));
		List<String> names = new ArrayList<>();
		if (connection != null && info.getDatabaseName() != null) {
			names.addAll(connection.getCollectionNames(info.getDatabaseName()));
		}
		// The current collection is put first even when the database no longer lists it, so the
		// combo can still show it selected.
		if (info.getCollectionName() != null && !names.contains(info.getCollectionName())) {
			names.add(0, info.getCollectionName());
		}
		collectionCombo.setItems(names.toArray(new String[0]));
		int index = names.indexOf(info.getCollectionName());
		if (index >= 0) {
			collectionCombo.select(index);
		}
		// With no database and no collection the list is empty, and the combo is disabled.
		collectionCombo.setEnabled(!names.isEmpty());
		layout(true, true);
	}

	private void onCollectionChosen() {
		ChatContext info = getSourceInfo();
		int index = collectionCombo.getSelectionIndex();
		// Nothing changes when there is no selection or no database to put the new collection in.
		if (index < 0 || info.getDatabaseName() == null) {
			return;
		}
		String name = collectionCombo.getItem(index);
		// Picking the collection already shown fires no callbacks.
		if (name.equals(info.getCollectionName())) {
			return;
		}
		// The choice replaces every source collection with one. The source callback runs before
		// the state callback.
		collections.clear();
		collections.add(new CollectionRef(connectionId, info.getDatabaseName(), name));
		onSourceChanged.run();
		onStateChanged.run();
	}

	/** Where the first source collection lives; parts that are not known are null. */
	ChatContext getSourceInfo() {
		String connectionName = connection != null ? connection.getName() : null;
		// Only the first collection is described. With none, the database and collection are null.
		if (collections.isEmpty()) {
			return new ChatContext(connectionId, connectionName, null, null);
		}
		CollectionRef first = collections.get(0);
		return new ChatContext(connectionId, connectionName, first.getDatabaseName(), first.getCollectionName());
	}
}
