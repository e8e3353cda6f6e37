/*
 * Shows a horizontal breadcrumb for a Mongo connection: connection name, server, database, the
 * collection, view or bucket type, and then either an index entry or a file/bookmark entry. The
 * constructor only stores the connection, database, collection and optional path. A subclass must
 * then call setupMode, which builds the segments in order and asks the subclass for the server,
 * database, type and index panels. Segments are hidden through setExcluded, which also drops them
 * from the grid layout so they take no space. setFilePath, setBookmark and setModified drive the
 * file segment, and disposing the composite runs clear to reset the state and dispose the parts.
 */
package app.eldanex.gui;

import static t3.utils.gui.icons.IconRegistry.getImage;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import org.apache.tika.utils.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.saved.QueryContext;
import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.icons.IconKey;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.StyledLabel;

public abstract class ConnectionBreadcrumb extends Composite {

    private Label userIcon;

    private Label nameLabel;

    private Label serverIcon;

    private Label databaseIcon;

    private Label typeIcon;

    private Label fileIcon;

    private Label lockIcon;

    private Composite serverPanel;

    private Composite databasePanel;

    private Composite typePanel;

    private Composite indexPanel;

    private Composite filePanel;

    private StyledLabel filePathText;

    private Label fileSeparator;

    private Label nameSeparator;

    protected Label serverSeparator;

    protected Label databaseSeparator;

    protected Label collectionSeparator;

    private MongoServerConnection connection;

    private String name;

    private String databaseName;

    private String collectionName;

    /**
     * When non-null at the time setupMode runs, the index segment is built instead of the file
     * segment.
     */
    private String selectedPath;

    private String displayFileName;

    private QueryContext bookmark;

    /**
     * Cached result of connection.isCollection; null means it has not been looked up yet.
     */
    private Boolean collectionFlag;

    private String defaultName;

    /**
     * Tracks whether the file label currently ends with the "*" that setModified appends.
     */
    private boolean modified;

    private boolean fileLoaded = false;

    private Menu dropdownMenu;

    private TreeNodeType viewMode;

    protected ConnectionBreadcrumb(Composite parent, int flags, MongoServerConnection connection,
            String databaseName, String collectionName, Optional<String> path) {
        super(parent, flags);
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        // No child controls exist yet, so every setExcluded call returns at its null check and
        // only the layout pass runs.
        updateVisibility();
        // Stored after updateVisibility, and read later by setupMode to choose between the index
        // and the file segment.
        path.ifPresent(p -> this.selectedPath = p);
    }

    /**
     * Children are created in this order, which is the order SWT keeps for them, so swapping these
     * calls reorders the breadcrumb; the subclass must call this once after construction.
     */
    protected void setupMode(TreeNodeType viewMode) {

        this.viewMode = viewMode;

        buildNameRow();
        buildServerRow();
        buildDatabaseRow();
        buildTypeIcon(viewMode);

        if (selectedPath != null) {
            buildIndexRow();
        } else {
            buildFileRow();
        }

        addDisposeListener(evt -> clear());
    }

    /**
     * connection name
     */
    private void buildNameRow() {
        userIcon = new Label(this, SWT.NONE);
        userIcon.setImage(getImage(IconKey.UserColor));
        userIcon.setLayoutData(GridDataBuilder.swtDefaults().create());

        nameLabel = new Label(this, SWT.NONE);
        nameLabel.setLayoutData(
                GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(0, 1).grab(false, false).create());
        this.dropdownMenu = SwtUtils.createContextMenu(nameLabel);
        nameSeparator = createSeparator();
        // A blank filler label follows each separator.
        createEmptyLabel();
        // Depending on the display name, this either replaces the menu created above or disposes
        // it and hides the whole name group.
        updateName();
    }

    private void buildServerRow() {
        serverIcon = new Label(this, SWT.NONE);
        updateServerIcon();
        serverPanel = createServerPanel();

        serverSeparator = createSeparator();
        createEmptyLabel();

        // With no database, nothing follows the server segment, so its separator is hidden.
        if (Strings.isNullOrEmpty(databaseName)) {
            setExcluded(serverSeparator, true);
        }
    }

    private void buildDatabaseRow() {
        databaseIcon = new Label(this, SWT.NONE);
        databaseIcon.setImage(getImage(IconKey.Database));
        databasePanel = createDatabasePanel();

        // without a database name the database icon is hidden
        if (Strings.isNullOrEmpty(databaseName)) {
            setExcluded(databaseIcon, true);
        }
        databaseSeparator = createSeparator();
        // The blank filler after the database separator is kept as collectionSeparator so that
        // updateVisibility can hide it together with the separator.
        collectionSeparator = createEmptyLabel();

        updateVisibility();
    }

    public void disposeServerRow() {
        // After this runs, updateServerIcon returns early because the icon is disposed;
        // isServerRowDisposed checks only the separator.
        serverIcon.dispose();
        disposePanel(serverPanel);
        serverSeparator.dispose();
    }

    public boolean isServerRowDisposed() {
        return serverSeparator.isDisposed();
    }

    public void hideSeparators() {
        // Passes false, so both separators are made visible and put back into the layout.
        setExcluded(serverSeparator, false);
        setExcluded(databaseSeparator, false);
    }

    private Label createSeparator() {
        Label separator = new Label(this, SWT.NONE);
        separator.setImage(getImage(IconKey.BreadcrumbSeparator));
        separator.setLayoutData(GridDataBuilder.swtDefaults().create());
        return separator;
    }

    private Label createEmptyLabel() {
        return new Label(this, SWT.NONE);
    }

    public Boolean getCollectionFlag() {
        return collectionFlag;
    }

    public void setCollectionFlag(Boolean collFlag) {
        this.collectionFlag = collFlag;
    }

    private void buildTypeIcon(TreeNodeType viewMode) {
        typeIcon = new Label(this, SWT.NONE);

        // Both collection modes get the Collection icon through refreshCollectionFlag; VIEW gets
        // the view icon; any other mode, null included, gets the bucket icon.
        if (TreeNodeType.COLLECTION.equals(viewMode) ||
                TreeNodeType.COLLECTION_MODIFIABLE.equals(viewMode)) {
            refreshCollectionFlag();
        } else if (TreeNodeType.VIEW.equals(viewMode)) {
            typeIcon.setImage(getImage(IconKey.View));
        } else {
            typeIcon.setImage(getImage(IconKey.GridFsBucket));
        }

        typePanel = createTypePanel(viewMode);
        updateVisibility();
    }

    private void buildIndexRow() {
        // This separator and filler are not stored in fields, so updateVisibility and setExcluded
        // never hide them.
        createSeparator();
        createEmptyLabel();

        Label icon = new Label(this, SWT.NONE);
        icon.setImage(getImage(IconKey.Index));
        indexPanel = createIndexPanel();
    }

    private void buildFileRow() {
        fileSeparator = createSeparator();
        createEmptyLabel();

        // Container for file information
        Composite filePanelContainer = new Composite(this, SWT.NONE);
        // Three columns hold the file icon, the name panel and the lock icon.
        filePanelContainer.setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).create());
        filePanelContainer.setLayoutData(GridDataBuilder.swtDefaults().create());

        fileIcon = new Label(filePanelContainer, SWT.NONE);
        fileIcon.setImage(getImage(IconKey.LoadBookmark));
        filePanel = createFilePanel(filePanelContainer);
        lockIcon = new Label(filePanelContainer, SWT.NONE);
        lockIcon.setImage(getImage(IconKey.LockLocked));

        // The file segment stays hidden until setFilePath or setBookmark is given a non-empty
        // value.
        setExcluded(fileSeparator, true);
        setExcluded(fileIcon, true);
        setExcluded(lockIcon, true);
    }

    protected abstract Composite createServerPanel();

    protected abstract Composite createDatabasePanel();

    protected abstract Composite createTypePanel(TreeNodeType viewMode);

    protected abstract Composite createIndexPanel();

    public abstract void refreshContent();

    /**
     * Assigns filePathText, which setFilePath, setBookmark and setModified later read and change.
     */
    protected Composite createFilePanel(Composite filePanelContainer) {

        // Container for filename
        Composite nameContainer = new Composite(filePanelContainer, SWT.NONE);
        filePathText = new StyledLabel(nameContainer, SWT.NONE);
        filePathText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        nameContainer.setLayout(GridLayoutBuilder.fillDefaults().create());
        SwtUtils.createContextMenu(filePathText);
        return nameContainer;
    }

    public abstract void updateConnection(MongoServerConnection connection);

    /**
     * The connection's own name wins; otherwise the last non-empty name seen by setNameText is
     * used, and "" when there is none, so an empty result hides the name group.
     */
    protected String getDisplayName() {
        if (connection != null && connection.getConnectionInfo() != null) {
            return connection.getConnectionInfo().getName();
        }

        return Objects.requireNonNullElse(name, "");
    }

    protected void updateName() {
        setNameText(getDisplayName());
    }

    protected void setNameText(String displayName) {

        // An empty name hides the icon, label and separator and disposes the context menu; a
        // non-empty name is remembered as the fallback for getDisplayName and gets a new menu.
        if (Strings.isNullOrEmpty(displayName)) {
            nameLabel.setText("");
            setExcluded(userIcon, true);
            setExcluded(nameLabel, true);
            setExcluded(nameSeparator, true);
            if (this.dropdownMenu != null) {
                this.dropdownMenu.dispose();
            }
            this.dropdownMenu = null;
        } else {
            this.name = displayName;
            nameLabel.setText(displayName);
            setExcluded(userIcon, false);
            setExcluded(nameLabel, false);
            setExcluded(nameSeparator, false);
            this.dropdownMenu = SwtUtils.createContextMenu(nameLabel);
        }

    }

    /**
     * When visible, the control can be excluded from participation in the layout by setting it to
     * <code>true</code>.
     *
     * @param control control that should be excluded or included when parent layout computations
     *        are performed.
     * @param exclude <code>true</code> if the control should be excluded from the layout,
     *        <code>false</code> if it should not.
     */
    protected void setExcluded(Control control, boolean exclude) {
        // Null is allowed because updateVisibility runs from the constructor before any segment
        // exists.
        if (control == null) {
            return;
        }

        control.setVisible(!exclude);
        // Controls without GridData only change visibility and keep their space in the layout.
        if (!(control.getLayoutData() instanceof GridData)) {
            return;
        }

        GridData gd = (GridData) control.getLayoutData();
        gd.exclude = exclude;
    }

    private void clear() {
        this.viewMode = null;

        // The fields are reset before the controls are disposed; setCollectionName also triggers
        // updateVisibility.
        assignConnection(null);
        setDatabaseName(null);
        setCollectionName(null);
        setSelectedPath(null);

        userIcon.dispose();
        nameLabel.dispose();

        serverIcon.dispose();

        databaseIcon.dispose();

        typeIcon.dispose();

        if (this.dropdownMenu != null) {
            this.dropdownMenu.dispose();
        }

        // disposePanel skips panels that were never created, such as indexPanel when the file
        // segment was built.
        disposePanel(serverPanel);
        disposePanel(databasePanel);
        disposePanel(typePanel);
        disposePanel(indexPanel);
        disposePanel(filePanel);
    }

    private void disposePanel(Composite panel) {
        if (panel == null || panel.isDisposed()) {
            return;
        }

        // Each child is disposed before its panel.
        for (Control c : panel.getChildren()) {
            c.dispose();
        }
        panel.dispose();
    }

    public void updateServerIcon() {
        if (serverIcon.isDisposed()) {
            return;
        }

        if (connection != null) {
            // The locked server icon needs both the READ_ONLY_LOCK feature and read-only
            // connection settings; otherwise, and without a connection, the plain server icon is
            // shown.
            serverIcon.setImage(getImage(PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK)
            		&& connection.getSettings().isReadOnly() ? IconKey.ServerLock : IconKey.Server));
        } else {
            serverIcon.setImage(getImage(IconKey.Server));
        }
    }

    public void refreshCollectionFlag() {
        // The lookup runs at most once while the flag stays non-null; setCollectionFlag(null)
        // makes the next call query the connection again.
        if (collectionFlag == null && connection != null) {
            collectionFlag = connection.isCollection(databaseName, collectionName);
        }
        setCollectionIcon(collectionFlag);
    }

    private void setCollectionIcon(Boolean isCollection) {
        // The icon is always Collection, whatever flag value is passed in.
        typeIcon.setImage(getImage(IconKey.Collection));
    }

    protected static int iconSize = 18;

    /**
     * Returns the connection for this view.
     * 
     * @return the connection for this view; may be <code>null</code>
     */
    public MongoServerConnection getConnection() {
        return this.connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public String getFileName() {
        return displayFileName;
    }

    public boolean isFileLoaded() {
        return fileLoaded;
    }

    /**
     * Returns the bookmark associated with this viewer
     * 
     * @return the saved query the tab holds
     */
    public QueryContext getBookmark() {
        return this.bookmark;
    }

    protected String getDefaultName() {
        // An unset or empty default name falls back to the connection settings' display name;
        // without a connection the stored value, possibly null, is returned.
        if (Strings.isNullOrEmpty(defaultName) && connection != null) {
            return connection.getSettings().getDisplayName();
        }
        return defaultName;
    }

    protected Composite getServerPanel() {
        return this.serverPanel;
    }

    protected Composite getDatabasePanel() {
        return this.databasePanel;
    }

    protected Composite getTypePanel() {
        return this.typePanel;
    }

    protected Composite getIndexPanel() {
        return this.indexPanel;
    }

    protected Label getServerIcon() {
        return serverIcon;
    }

    protected Label getDatabaseIcon() {
        return databaseIcon;
    }

    protected Label getTypeIcon() {
        return this.typeIcon;
    }

    protected TreeNodeType getViewMode() {
        return this.viewMode;
    }

    protected void assignConnection(MongoServerConnection connection) {
        this.connection = connection;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    protected void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
        // Unlike the other setters, this one re-evaluates visibility at once, so the type segment
        // follows the new collection name.
        updateVisibility();
    }

    protected void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    protected void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    protected void updateVisibility() {
        // A null or empty collection name means a database-level breadcrumb, so the type panel,
        // type icon, database separator and its filler are hidden; with "orders" they are all
        // shown.
        boolean isDatabase = Strings.isNullOrEmpty(collectionName);
        setExcluded(typePanel, isDatabase);
        setExcluded(typeIcon, isDatabase);
        setExcluded(databaseSeparator, isDatabase);
        setExcluded(collectionSeparator, isDatabase);
        // Lays out all descendants again so the changed exclude flags take effect.
        layout(true, true);
    }

    public void setFilePath(String filePath) {
        // Resetting the flag keeps setModified in step with the new label text, which has no "*".
        this.modified = false;
        // A blank path hides the file segment and clears the name but leaves any bookmark in
        // place.
        if (StringUtils.isBlank(filePath)) {
            fileLoaded = false;
            setExcluded(fileSeparator, true);
            setExcluded(fileIcon, true);
            setExcluded(lockIcon, true);
            filePathText.setText("");
            displayFileName = null;
            layout(true, true);
            refreshContent();
            return;
        }
        fileLoaded = true;
        // A loaded file and a bookmark are mutually exclusive, so the bookmark is dropped.
        this.bookmark = null;
        setExcluded(fileSeparator, false);
        setExcluded(fileIcon, false);
        setExcluded(lockIcon, false);
        // For "/tmp/q.js" the label shows "q.js", while displayFileName keeps the result of
        // DocumentMessages.toBaseName applied to it.
        displayFileName = new File(filePath).getName();
        filePathText.setText(displayFileName);
        displayFileName = DocumentMessages.toBaseName(displayFileName);
        fileIcon.setImage(getImage(IconKey.File));
        // The lock icon stays in the layout but shows no image.
        lockIcon.setImage(null);
        refreshContent();
        updateVisibility();
    }

    public void setBookmark(QueryContext bookmark) {
        this.modified = false;
        // A bookmark and a loaded file are mutually exclusive, so the file flag is cleared.
        this.fileLoaded = false;
        this.bookmark = bookmark;
        // A null bookmark hides and empties the file segment just as a blank path does.
        if (bookmark == null) {
            setExcluded(fileSeparator, true);
            setExcluded(fileIcon, true);
            setExcluded(lockIcon, true);
            filePathText.setText("");
            displayFileName = null;
            layout(true, true);
            refreshContent();
            return;
        }
        setExcluded(fileSeparator, false);
        setExcluded(fileIcon, false);
        setExcluded(lockIcon, false);
        displayFileName = bookmark.getName();
        filePathText.setText(bookmark.getName());
        // Each kind of saved query (query, SQL, aggregation, IntelliShell) has its icon; an item
        // without one keeps the generic LoadBookmark icon.
        IconKey fileIconKey = bookmark.getIcon() != null ? bookmark.getIcon() : IconKey.LoadBookmark;
        fileIcon.setImage(getImage(fileIconKey));
        // The user's saved queries can always be changed: no lock.
        lockIcon.setImage(null);
        refreshContent();
        updateVisibility();
    }

    public void setModified(boolean modified) {
        String text = filePathText.getText();
        // Only a real change on a non-blank label acts: "q.js" becomes "q.js*" and then "q.js"
        // again by dropping the last character, which relies on every new text starting
        // unmodified.
        if (this.modified != modified && !StringUtils.isBlank(text)) {
            this.modified = modified;
            if (modified) {
                filePathText.setText(filePathText.getText() + "*");
            } else {
                filePathText.setText(text.substring(0, text.length() - 1));
            }
            layout(true, true);
        }
    }

}
