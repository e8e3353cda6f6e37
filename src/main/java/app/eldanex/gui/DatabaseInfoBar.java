/*
 * Shows the tab's breadcrumb of server host, database, collection or view and selected path, and
 * keeps in info a multi-line summary of user, connection, database, collection and file. Every
 * control present after setup gets a HoverTooltipListener. Instances come from create, which
 * reuses a restored bar that matches the same parent, names, mode and index, or builds and
 * registers a new one; the descriptor constructor rebuilds a bar from saved state. The
 * create*Panel overrides build the panels, and the private accessors later read the first child of
 * each panel, so setters must match the widget kind that the panel was built with. Each setter of
 * displayed values ends by calling stateChanged(), and writeState and restoreState round-trip the
 * values through a DatabaseInfoBarDescriptor, storing absent names as empty strings.
 */
package app.eldanex.gui;

import com.google.common.base.Strings;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.DocumentMessages;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.MongoConnectionManager;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledLabel;
import t3.utils.swt.StyledStringUtils;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Top bar display for the tab's current database.
 */
public final class DatabaseInfoBar 
extends ConnectionBreadcrumb 
implements Restorable {

    private static final String TYPE_NAME="DatabaseInfoBar";
    /**
     * Character limit used to abbreviate the host label through refreshConnection(connection); it
     * stays Integer.MAX_VALUE until setPrimaryLimit is called.
     */
    private int primaryLimit = Integer.MAX_VALUE;
    /**
     * Character limit for the database text set through the one-argument setDatabaseText
     * overloads; it stays Integer.MAX_VALUE until setSecondaryLimit is called.
     */
    private int secondaryLimit = Integer.MAX_VALUE;

    /**
     * refreshContent rebuilds this from scratch and assigns a new StyledString each time, so a
     * reference taken earlier keeps the old text.
     */
    StyledString info = new StyledString();

    
    
    public static DatabaseInfoBar create(final Composite parent,
            final MongoServerConnection connection, final String databaseName, 
            final String collectionName, final TreeNodeType viewMode, 
            final Optional index) {
    	
        // The lookup key holds a null connection, the mode's name and the index name or null. A
        // restored bar is therefore matched without regard to its connection.
        final CompositeKind kind = new CompositeKind("parent", parent, "style", SWT.NONE,
            "connection", null, 
        "database", databaseName, 
        "collection", collectionName, 
        "type", viewMode.name(), 
        "indexName", index.orElse(null));
        
        DatabaseInfoBar bar = Restorable.findRestored(DatabaseInfoBar.class, kind);
        // Only a newly built bar is registered as restorable; a restored one is returned as found.
        if (bar == null) {
            bar = new DatabaseInfoBar(parent, SWT.NONE, connection, databaseName, collectionName, viewMode, index);
            bar.registerRestorable();
        }

        return bar;
    }
    
    /**
     * The layout fills the row horizontally without vertical grab. setupMode, addMouseTracking and
     * refreshContent run after the super constructor, so hover listeners go only to the controls
     * that exist once setupMode has returned.
     */
    private DatabaseInfoBar(final Composite parent,
        final int style, final MongoServerConnection connection,
        final String databaseName, final String collectionName,
        final TreeNodeType viewMode, final Optional index) {
    	
    	
        super(parent, style, connection, databaseName, collectionName, index);
        
        final Composite composite = this;
        GridData layoutData = GridDataBuilder.defaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build();
        composite.setLayoutData(layoutData);
        GridLayout gridLayout = GridLayoutBuilder.builder()
            .numColumns(iconSize)
            .spacing(2, 0)
            .build();
        composite.setLayout(gridLayout);
        setupMode(viewMode);
        addMouseTracking();
        refreshContent();
    }
    
    /**
     * Walks two levels: each direct child, each child of a child that is a Composite, and the bar
     * itself. A widget nested deeper, or created later, gets no listener.
     */
    private void addMouseTracking() {
        Control[] children = this.getChildren();
        for (Control control: children) {
            if (control instanceof Composite) {
                final Control[] childrenDeep = ((Composite)control).getChildren();
                for (Control controlDeep : childrenDeep) {
                    trackMouse(controlDeep);
                }
            }
            trackMouse(control);
        }
        trackMouse(this);
    }

    /**
     * Rebuilds a bar from saved state with no connection. Saved empty strings turn back into null
     * names, and an empty or missing index becomes Optional.empty(). Parent, style and view mode
     * come from the kind properties; the names come from the descriptor.
     */
    DatabaseInfoBar(final DatabaseInfoBarDescriptor descriptor, final CompositeKind properties) { 
        this((Composite) properties.get("parent"),
            (Integer) properties.get("style"),
            /* connection */ null,
          Strings.emptyToNull((String) descriptor.get("database")),
          Strings.emptyToNull((String) descriptor.get("collectionOrView")),

          TreeNodeType.valueOf((String)properties.get("type")),
          Strings.emptyToNull((String) descriptor.get("index")) == null
            ? Optional.empty() : Optional.of((String) descriptor.get("index")));
        // restoreState runs after the panels exist because it writes into their first children;
        // refreshContent then rebuilds info from the restored names.
        restoreState(descriptor);
        refreshContent();
    }
    
    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    /**
     * The label shows hostDescription(), which is empty while no connection is assigned, as in a
     * restored bar. The label must stay the panel's first child because hostField() reads
     * children[0].
     */
    @Override
    protected Composite createServerPanel() {
        final Composite p = new Composite(this, SWT.NONE);
        final StyledLabel serverLabel = new StyledLabel(p, SWT.NONE);
        serverLabel.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .build());
        serverLabel.setText(hostDescription());

        p.setLayout(GridLayoutBuilder.compact().build());
        SwtUtils.applyInfoStyle(serverLabel);
        return p;
    }

    private String hostDescription() {
        return (getConnection() == null ) ? "" : getConnection().getDescriptor().getDisplayHost();
    }

    /**
     * The label stays without text when there is no database name; otherwise
     * StyledLabels.styledLabel adds the alias known for the current connection, if any.
     */
    @Override
    protected Composite createDatabasePanel() {
        final Composite databaseComposite = new Composite(this, SWT.NONE);
        StyledLabel serverLabel = new StyledLabel(databaseComposite, SWT.NONE);

        serverLabel.setLayoutData(GridDataBuilder.defaults()
            .align(SWT.FILL, SWT.CENTER)
            .span(1, 1)
            .grab(false, false)
            .build());
        if (!Strings.isNullOrEmpty(getDatabaseName())) {
            serverLabel.setStyledText(StyledLabels.styledLabel(getConnection(), getDatabaseName()));
        }
        databaseComposite.setLayout(GridLayoutBuilder.compact().build());
        SwtUtils.applyInfoStyle(serverLabel);
        return databaseComposite;
    }

    /**
     * In COLLECTION_MODIFIABLE mode the first child is an editable Text that grabs horizontal
     * space; in every other mode it is a StyledLabel. collectionText() and collectionField() both
     * cast children[0], so each works only in its matching mode, and the other cast fails with
     * ClassCastException.
     */
    @Override
    protected Composite createTypePanel(final TreeNodeType viewMode) {
        final Composite typeComposite = new Composite(this, SWT.NONE);

        if (TreeNodeType.COLLECTION_MODIFIABLE.equals(viewMode)) {
            final Text textField = (Text) ToolBarFinder.TEXT_FIELD.create(typeComposite);
            textField.setLayoutData(GridDataBuilder.fillDefaults()
                    .grab(true, false)
                    .indent(4, 2)
                    .build());
            if (!Strings.isNullOrEmpty(getCollectionName())) {
                textField.setText(getCollectionName());
            }
            // Each edit writes straight into the collection name, without calling stateChanged()
            // or refreshContent().
            textField.addModifyListener(e -> setCollectionName(textField.getText()));
            typeComposite.setLayoutData(GridDataBuilder.fillDefaults()
                    .grab(true, false)
                    .build());
            typeComposite.setLayout(GridLayoutBuilder.defaults().build());
        } else {
            StyledLabel collectionLabel = new StyledLabel(typeComposite, SWT.NONE);
            collectionLabel.setLayoutData(GridDataBuilder.defaults()
                    .align(SWT.FILL, SWT.CENTER)
                    .span(1, 1)
                    .grab(false, false)
                    .build());
            if (!Strings.isNullOrEmpty(getCollectionName())) {
                // The database name is passed as the collection argument of typedLabel, which
                // looks up the alias by connection, database and name.
                collectionLabel.setStyledText(StyledLabels.typedLabel(getConnection(), getDatabaseName(), getCollectionName(), viewMode));
            }
            typeComposite.setLayout(GridLayoutBuilder.compact().build());
            typeComposite.setLayoutData(GridDataBuilder.defaults().build());
            SwtUtils.applyInfoStyle(collectionLabel);
        }
        return typeComposite;
    }

    /**
     * Returns null and creates no panel when no path is selected; otherwise a plain Label shows
     * the path.
     */
    @Override
    protected Composite createIndexPanel() {
        if (getSelectedPath() == null) {
            return null;
        }
        final Composite indexPanel = new Composite(this, SWT.NONE);
        final Label infoLabel = new Label(indexPanel, SWT.NONE);
        infoLabel.setLayoutData(GridDataBuilder.defaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1, 1)
                .grab(false, false)
                .build());
        infoLabel.setText(getSelectedPath());
        indexPanel.setLayout(GridLayoutBuilder.compact().build());
        SwtUtils.applyInfoStyle(infoLabel);
        return indexPanel;

    }
    
    /**
     * In COLLECTION_MODIFIABLE mode the base visibility rules are skipped and the controls stay as
     * they are; other modes use the base rules.
     */
    @Override
	protected void updateVisibility() {
        if (TreeNodeType.COLLECTION_MODIFIABLE.equals(getViewMode())) {
            return;
        }
        super.updateVisibility();
    }

    public void setPrimaryLimit(final int primaryLimit) {
        this.primaryLimit = primaryLimit;
    }

    public void setSecondaryLimit(final int secondaryLimit) {
        this.secondaryLimit = secondaryLimit;
    }

    public void refreshConnection(final MongoServerConnection connection) {
        refreshConnection(connection, primaryLimit);
    }

    /**
     * The connection is assigned first because hostDescription() reads it; a null connection
     * leaves the host label empty.
     */
    public void refreshConnection(final MongoServerConnection connection, final int hostLimit) {
        
        assignConnection(connection);
        setHostLabel(hostDescription(), hostLimit);
        updateName();
        updateServerIcon();
        stateChanged();
    }

    public void setUser(final String value) {
        setNameText(value);
        stateChanged();
    }

    /**
     * DocumentMessages.abbreviate cuts the host text to charLimit before it reaches the label.
     */
    public void setHostLabel(final String value, final int charLimit) {
        setHostText(DocumentMessages.abbreviate(value, charLimit));
        stateChanged();
    }

    /**
     * Sets the default name, which refreshContent shows as the Connection: line of info rather
     * than in the database panel.
     */
    public void setDatabase(final String value) {
        setDefaultName(value);
        refreshContent();
        stateChanged();
    }

    public void setDatabaseText(final StyledString styledString) {
        setDatabaseText(styledString, secondaryLimit);
    }

    /**
     * The styled text is abbreviated to limit and shown, but the stored database name does not
     * change, so info keeps using the old name.
     */
    public void setDatabaseText(final StyledString styledString, final int limit) {
        updateDatabaseField(StyledStringUtils.abbreviate(styledString, limit));
        refreshContent();
        stateChanged();
    }

    /**
     * Shows the given text as it is, without abbreviation, and leaves the stored collection name
     * unchanged. The type panel must hold a StyledLabel.
     */
    public void setCollectionText(final StyledString collection) {
        updateCollectionField(collection);
        layout(true, true);
        refreshContent();
        stateChanged();
    }

    public void setDatabaseText(final String newDatabaseName) {
        setDatabaseText(newDatabaseName, secondaryLimit);
    }

    /**
     * The name is stored before refreshContent so that info shows it; the label gets the
     * alias-aware styled form of value, abbreviated to limit.
     */
    public void setDatabaseText(final String value, final int limit) {
       	setDatabaseName(value);
        updateDatabaseField(StyledStringUtils.abbreviate(StyledLabels.styledLabel(getConnection(), value), limit));
        refreshContent();
        stateChanged();
    }

    /**
     * Stores the name, then updates whichever widget the mode created. layout(true, true) lays out
     * the bar and all its descendants again, since the field width may change.
     */
    public void setCollection(final String value) {
        setCollectionName(value);
        if (TreeNodeType.COLLECTION_MODIFIABLE.equals(getViewMode())) {
            updateCollectionText(value);
        } else {
            updateCollectionField(StyledLabels.typedLabel(getConnection(), getDatabaseName(), value, getViewMode()));
        }
        layout(true, true);
        refreshContent();
        stateChanged();
    }

    public void setIndex(final String value) {
        setSelectedPath(value);
        stateChanged();
    }

    private void setHostText(final String value) {
        hostField().setText(value);
    }

    /**
     * Empty or null text excludes the database icon and serverSeparator; non-empty text includes
     * both again.
     */
    private void updateDatabaseField(final StyledString styledString) {
        databaseField().setStyledText(styledString);
        if (StringUtils.isEmpty(styledString)) {
            setExcluded(getDatabaseIcon(), true);
            setExcluded(serverSeparator, true);
        } else {
            setExcluded(getDatabaseIcon(), false);
            setExcluded(serverSeparator, false);
        }
    }

    /**
     * Same rule for the collection label, applied to the type icon and databaseSeparator.
     */
    private void updateCollectionField(final StyledString styledString) {
        collectionField().setStyledText(styledString);
        if (StringUtils.isEmpty(styledString)) {
            setExcluded(getTypeIcon(), true);
            setExcluded(databaseSeparator, true);
        } else {
            setExcluded(getTypeIcon(), false);
            setExcluded(databaseSeparator, false);
        }
    }

    /**
     * Text-field counterpart of updateCollectionField for COLLECTION_MODIFIABLE mode, applying the
     * same exclusion rule.
     */
    private void updateCollectionText(final String value) {
        collectionText().setText(value);
        if (StringUtils.isEmpty(value)) {
            setExcluded(getTypeIcon(), true);
            setExcluded(databaseSeparator, true);
        } else {
            setExcluded(getTypeIcon(), false);
            setExcluded(databaseSeparator, false);
        }
    }

    /** Request focus for the collection name field (if supported). */
    public boolean focusCollection() {
        // Returns SWT's setFocus result, which is false when the field did not take focus; this
        // works only in COLLECTION_MODIFIABLE mode.
        return collectionText().setFocus();
    }

    /**
     * Each accessor reads the first child of its panel, relying on the create*Panel methods adding
     * the label or text field first.
     */
    private StyledLabel hostField() {
        return (StyledLabel) getServerPanel().getChildren()[0];
    }

    private StyledLabel databaseField() {
        return (StyledLabel) getDatabasePanel().getChildren()[0];
    }

    private StyledLabel collectionField() {
        return (StyledLabel) getTypePanel().getChildren()[0];
    }

    private Text collectionText() {
        return (Text) getTypePanel().getChildren()[0];
    }

    /**
     * Both listener methods attach to the editable field, so they work only when the type panel
     * was built in COLLECTION_MODIFIABLE mode.
     */
    public void addCollectionModifyListener(final ModifyListener modifyListener) {
        collectionText().addModifyListener(modifyListener);
    }

    public void addCollectionFocusListener(final FocusListener focusListener) {
        collectionText().addFocusListener(focusListener);
    }

    /**
     * Each call adds a new listener, so tracking the same control twice gives it two listeners.
     */
    private void trackMouse(Control c) {
        c.addMouseTrackListener(new HoverTooltipListener(this, c));
    }
    

    /**
     * Lines are added in a fixed order: User, Connection, Database, the collection line, then the
     * file line. Each appears only when its value is non-empty, and a newline goes before every
     * line but the first. For example, with only database sales and collection orders in
     * COLLECTION mode, info becomes "Database: sales", a newline, then "Collection: orders", each
     * name styled with its alias if one exists.
     */
    @Override
    public void refreshContent() {
    	info = new StyledString();
    	if(!Strings.isNullOrEmpty(getDisplayName())) {
    		info.append("User: " + getDisplayName());
    	}
    	if(!Strings.isNullOrEmpty(getDefaultName())) {
    		info.append(info.isEmpty() ? "" : "\n");
    		info.append("Connection: " + getDefaultName());
    	}
    	if(!Strings.isNullOrEmpty(getDatabaseName())) {
    		info.append(info.isEmpty() ? "" : "\n");
    		info.append("Database: ")
    		.append(StyledLabels.styledLabel(getConnection(), getDatabaseName()));
    	}
    	if(!Strings.isNullOrEmpty(getCollectionName())) {
    		info.append(info.isEmpty() ? "" : "\n");
    		// VIEW and BUCKET get their own prefix; any other mode, COLLECTION_MODIFIABLE
    		// included, is shown as Collection.
    		switch(getViewMode()) {
    		case VIEW:
    			info.append("View: ");
    			break;
    		case BUCKET:
    			info.append("Bucket: ");
    			break;
    		default:
    			info.append("Collection: ");
    		}
    		info.append(StyledLabels.typedLabel(getConnection(), getDatabaseName(), getCollectionName(), getViewMode()));
    	}
    	if(!Strings.isNullOrEmpty(getFileName())) {
    		info.append(info.isEmpty() ? "" : "\n");
    		// A loaded file is labelled File; otherwise the prefix is the bookmark's type name.
    		info.append(isFileLoaded() ? "File" : getBookmark().getTypeName());
    		info.append(": ").append(getFileName());
    	}
    }
    
    public static String getSubordinateStateKey() {
        return "databaseInfoBar";
    }

    /**
     * null becomes an empty string; other values become true or false.
     */
    private String formatBoolean(Boolean b) {
    	if (b == null) {
    		return "";
    	}
    	return b.toString();
    }

    /**
     * null stays null. Only the exact text true gives TRUE; anything else, the empty string
     * included, gives FALSE.
     */
    private Boolean parseBoolean(String s) {
    	if (s == null) {
    		return null;
    	}
    	return s.equals(Boolean.TRUE.toString()) ? Boolean.TRUE : Boolean.FALSE; 
    }

    /**
     * Builds a new descriptor on each call; getState returns the same result.
     */
    public final DatabaseInfoBarDescriptor saveState() {
        DatabaseInfoBarDescriptor descriptor = new DatabaseInfoBarDescriptor();
        writeState(descriptor);
        return descriptor;
    }
    
    /**
     * Absent names are written as empty strings, which the restoring constructor turns back into
     * null. The host is saved as the label's current text, which may be abbreviated, and the
     * connection as its id or an empty string.
     */
    private void writeState(final DatabaseInfoBarDescriptor descriptor) {
        descriptor.put("user", getDisplayName());
        descriptor.put("hostDescription", hostField().getText());
        descriptor.put("database", Strings.nullToEmpty(getDatabaseName()));
        descriptor.put("collectionOrView", Strings.nullToEmpty(getCollectionName()));
        descriptor.put("index", Strings.nullToEmpty(getSelectedPath()));
        descriptor.put("connectionId",
          getConnection() != null ? getConnection().getId() : "");
        descriptor.put("isTimeSeries", formatBoolean(getCollectionFlag()));
    }

    /** The alias the database has in the connection tree (aliases are kept there only), or null. */
    private static String databaseAlias(final UUID connectionId, final String database) {
        final AppWindow window = AppWindow.getInstance();
        if (window == null || window.getMongoApp() == null || connectionId == null) {
            return null;
        }
        // Searches the connection tree for the first node whose connection has the same id and
        // asks that node for the database. No window, app, id, matching node or database node
        // yields null.
        for (final t3.utils.connlist.ConnectionTreeNode node : window.getMongoApp().getConnections()) {
            if (node.getConnection() != null && connectionId.equals(node.getConnection().getId())) {
                final t3.utils.connlist.DatabaseNode databaseNode = node.findDatabase(database);
                return databaseNode == null ? null : databaseNode.getAlias();
            }
        }
        return null;
    }

    /**
     * The database is shown with the alias from the connection tree because the restored bar has
     * no connection of its own. The collection goes through setCollection, which also stores the
     * name and calls stateChanged. The index is not read here; the constructor passes it to the
     * base class.
     */
    private void restoreState(final DatabaseInfoBarDescriptor descriptor) {
        setNameText((String) descriptor.get("user"));

        setHostText((String) descriptor.get("hostDescription"));
        // writeState stores getId() or "" under this key; anything other than a UUID reads as null.
        final Object storedConnectionId = descriptor.get("connectionId");
        final UUID connectionId = storedConnectionId instanceof UUID ? (UUID) storedConnectionId : null;
        final StyledString styledString = StyledStrings.describe((String) descriptor.get("database"), databaseAlias(connectionId, (String) descriptor.get("database")));
        updateDatabaseField(styledString);
        setCollection((String) descriptor.get("collectionOrView"));
        setCollectionFlag(parseBoolean((String) descriptor.get("isTimeSeries")));
        layout(true, true);
    }

    /**
     * Reapplies the stored database and collection names after the connection changes, so their
     * labels pick up the new connection's aliases. The host is cut to primaryLimit and the
     * database to secondaryLimit.
     */
    @Override
    public void updateConnection(final MongoServerConnection connection) {

        refreshConnection(connection);
        setDatabaseText(getDatabaseName());
        setCollection(getCollectionName());
        layout(true, true);
        redraw();
    }

    @Override
    public CompositeBase getState() {
        return saveState();
    }
}
