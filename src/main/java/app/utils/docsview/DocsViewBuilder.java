package app.utils.docsview;

import app.utils.DocsOptions;
import app.utils.connman.MongoServerConnection;
import org.eclipse.swt.widgets.Shell;

/**
 * Builder for DocsViewConfig objects.
 */
public final class DocsViewBuilder {

    /**
     * Fields are package-visible so DocsViewConfig can read them straight from the builder; all of
     * them stay null until they are set.
     */
    MongoServerConnection connection;
    String database;
    String collection;
    DocumentsViewCallback view;
    Shell shell;
    DocsController controller;
    DocsOptions options;

    /**
     * Package-private, so builders are created only inside this package.
     */
    DocsViewBuilder() {}

    /**
     * Return a DocsViewBuilder object configured with
     * the specified connection.
     */
    public DocsViewBuilder setConnection( MongoServerConnection c ) {
        this.connection = c;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified database.
     */
    public DocsViewBuilder setDatabase( String db ) {
        this.database = db;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified collection.
     */
    public DocsViewBuilder setCollection( String coll ) {
        this.collection = coll;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified DocumentsViewCallback.
     */
    public DocsViewBuilder setView( DocumentsViewCallback docsView ) {
        this.view = docsView;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified shell.
     */
    public DocsViewBuilder setShell( Shell shell ) {
        this.shell = shell;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified DocsController.
     */
    public DocsViewBuilder setController( DocsController controller ) {
        this.controller = controller;
        return this;
    }

    /**
     * Return a DocsViewBuilder object configured with
     * the specified docs options.
     */
    public DocsViewBuilder setOptions( DocsOptions options ) {
        this.options = options;
        return this;
    }

    /** Build a DocsViewConfig object using this builder. */
    public DocsViewConfig build() {
        // Nothing is checked here; any unset field reaches the config as null.
        return new DocsViewConfig(this);
    }
}
