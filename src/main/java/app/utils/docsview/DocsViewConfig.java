/*
 * Holds the settings of a documents view, copied once from a DocsViewBuilder, and exposes them
 * through read-only accessors. A view is configured by calling builder(), filling in the builder,
 * and letting the builder pass itself to the package-private constructor.
 */
package app.utils.docsview;

import org.eclipse.swt.widgets.Shell;

import app.utils.DocsOptions;
import app.utils.connman.MongoServerConnection;

public final class DocsViewConfig {

    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final DocumentsViewCallback listener;
    private final Shell shell;
    private final DocsController host;
    private final DocsOptions textFormatter;

    /**
     * Each field is read from the builder at construction, so later changes to the builder do not
     * reach this config. Three fields are renamed on the way: view becomes listener, controller
     * becomes host, and options becomes textFormatter.
     */
    DocsViewConfig(DocsViewBuilder builder) {
        this.connection = builder.connection;
        this.database = builder.database;
        this.collection = builder.collection;
        this.listener = builder.view;
        this.shell = builder.shell;
        this.host = builder.controller;
        this.textFormatter = builder.options;
    }

    /**
     * Returns a fresh builder on each call.
     */
    public static DocsViewBuilder builder() {
        return new DocsViewBuilder();
    }

    public MongoServerConnection connection() {
        return connection;
    }

    public String database() {
        return database;
    }

    public String collection() {
        return collection;
    }

    public DocumentsViewCallback listener() {
        return listener;
    }

    public Shell shell() {
        return shell;
    }

    public DocsController host() {
        return host;
    }

    public DocsOptions textFormatter() {
        return textFormatter;
    }

}
