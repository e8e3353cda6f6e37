package app.eldanex.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.templates.QueryTemplates;
import t3.utils.connman.model.ServerEntry;
import t3.utils.swt.tabs.TabItem;

/**
 * What an IntelliShell tab is opened on, and what happens once it is open: the connection (or,
 * without one, the connection of the tree selection), the database, the collection or other item
 * with the first command for it, the replica set member, the colour of the tab, and the callbacks
 * for the opened tab and for a failure.
 */
public final class ActionCallbacks {

    private MongoServerConnection connection;
    private String database;
    private String collection;
    private QueryTemplates template;
    private String script;
    private ServerEntry server;
    private Supplier<Color> color;
    /**
     * No-op defaults so shown and failed can always call through.
     */
    private Consumer<TabItem> onShown = tab -> {
    };
    private Consumer<Exception> onError = e -> {
    };
    private Composite container;
    /**
     * May stay null; attached then does nothing.
     */
    private Consumer<ActivatableWidget> onAttached;

    private ActionCallbacks() {
    }

    /**
     * Raw Consumer: the callbacks must accept a TabItem and an Exception, or they fail when
     * called.
     */
    public static ActionCallbacks of(Consumer onShown, Consumer onError) {
        return new ActionCallbacks().onShown(onShown).onError(onError);
    }

    /**
     * Same as forDatabase; the callbacks stay no-op.
     */
    public static ActionCallbacks of(MongoServerConnection connection, String database) {
        return forDatabase(connection, database);
    }

    public static ActionCallbacks forDatabase(MongoServerConnection connection, String database) {
        ActionCallbacks callbacks = new ActionCallbacks();
        callbacks.connection = connection;
        callbacks.database = database;
        return callbacks;
    }

    /** The item (a collection, view, user or role; null or empty for none) and its first command (null for none). */
    public ActionCallbacks withCollection(String name, QueryTemplates template) {
        this.collection = name;
        this.template = template;
        return this;
    }

    /** The collection, and the command that the script starts with (empty for none). */
    public ActionCallbacks withNames(String collection, String script) {
        this.collection = collection;
        this.script = script;
        return this;
    }

    /** The replica set member the tab is for (named in its tooltip); null for the connection as configured. */
    public ActionCallbacks withTarget(ServerEntry member) {
        this.server = member;
        return this;
    }

    /**
     * Same as withTarget.
     */
    public ActionCallbacks withServer(ServerEntry member) {
        return withTarget(member);
    }

    public ActionCallbacks withColor(Supplier<Color> color) {
        this.color = color;
        return this;
    }

    public ActionCallbacks onShown(Consumer onShown) {
        // Must not be null, since shown calls it without a check.
        this.onShown = onShown;
        return this;
    }

    public ActionCallbacks onError(Consumer onError) {
        // Must not be null, since failed calls it without a check.
        this.onError = onError;
        return this;
    }

    /** Opens the IntelliShell inside the composite instead of a new tab; the consumer gets it once built. */
    public ActionCallbacks attachTo(Composite container, Consumer onAttached) {
        this.container = container;
        this.onAttached = onAttached;
        return this;
    }

    Composite getContainer() {
        return container;
    }

    void attached(ActivatableWidget widget) {
        if (onAttached != null) onAttached.accept(widget);
    }

    MongoServerConnection getConnection() {
        return connection;
    }

    String getDatabase() {
        return database;
    }

    String getCollection() {
        return collection;
    }

    /** The command the script starts with: the one given, else the first command for the item; null for none. */
    String getCommand() {
        // A non-empty script wins; the template applies only to a non-empty name, e.g.
        // template.format("orders").
        if (script != null && !script.isEmpty()) return script;
        return template == null || collection == null || collection.isEmpty() ? null : template.format(collection);
    }

    ServerEntry getServer() {
        return server;
    }

    Color getColor() {
        // The supplier is asked on every call, not when it is set.
        return color == null ? null : color.get();
    }

    /**
     * Returns the onShown callback under the name getOnSuccess.
     */
    Consumer getOnSuccess() {
        return onShown;
    }

    Consumer getOnError() {
        return onError;
    }

    void shown(TabItem tab) {
        onShown.accept(tab);
    }

    void failed(Exception e) {
        onError.accept(e);
    }
}
