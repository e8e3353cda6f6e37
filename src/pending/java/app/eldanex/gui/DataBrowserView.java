/*
 * Declares the operations of a view that manages MongoDB server connections, the connection tree
 * and the queries and exports run against collections, and that also resolves document attributes
 * as an AttributeResolver. The methods fall into groups: connection lookup and lifecycle, with
 * async variants returning untyped ListenableFutures; tree item maintenance on raw Lists;
 * collection, index and command operations addressed by connection, database name and collection
 * name; query execution in sync and async forms; export of row lists or single ResultDocuments;
 * and access to settings, clipboard and preferences. Only signatures are declared, so behaviour,
 * threading and call order are set by the implementation.
 */
package app.eldanex.gui;

import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.client.model.ClusteredIndexOptions;
import com.mongodb.client.model.TimeSeriesOptions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.eldanex.gui.indexes.model.IndexDefinition;
import app.utils.DifferenceLists;
import t3.utils.actions.MenuAction;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.result.DocumentParser;
import t3.utils.result.ResultDocument;
import t3.utils.result.ReturnMode;

public interface DataBrowserView extends t3.utils.resolver.AttributeResolver {
   app.utils.connman.MongoServerConnection setBusy(boolean busy);

   /**
    * Looks a connection up by its UUID; the boolean selects the async form of the lookup.
    */
   app.utils.connman.MongoServerConnection getConnection(UUID id, boolean async);

   /**
    * Connects an existing connection by id, with a silent flag; the overload below connects from
    * settings plus a server entry instead.
    */
   ListenableFuture connectAsync(UUID connectionId, boolean silent);

   app.utils.connman.MongoServerConnection findConnection(UUID connectionId);

   app.utils.connman.MongoServerConnection addConnection(app.utils.connman.ConnectionSettings config);

   app.utils.connman.MongoServerConnection createConnection(app.utils.connman.ConnectionSettings settings, t3.utils.connman.model.ServerEntry server);

   ListenableFuture disconnectAsync(UUID connectionId);

   ListenableFuture connectAsync(app.utils.connman.ConnectionSettings connectOptions, t3.utils.connman.model.ServerEntry server);

   /**
    * Takes the settings, a status, the server entry and a mode together in one call.
    */
   void applyConnection(app.utils.connman.ConnectionSettings connection, app.utils.connman.ConnectionStatus status, t3.utils.connman.model.ServerEntry server, app.utils.connman.ConnectionMode mode);

   boolean isConnectionActive(app.utils.connman.MongoServerConnection connection);

   void setConnectionData(app.utils.connman.MongoServerConnection conn, Object data);

   void refresh();

   /**
    * Tree item operations from here to setItemsEnabled take raw Lists, so element types are not
    * checked at compile time.
    */
   void updateItems(List items);

   void removeItems(List items);

   void selectItems(List items);

   void addCollectionNode(t3.utils.connlist.CollectionNode collection);

   void removeViewNode(t3.utils.connlist.ViewNode view);

   /**
    * Receives the collection creation choices as separate arguments: capped with max and size,
    * collation, driver TimeSeriesOptions and ClusteredIndexOptions, an Optional tran, storage and
    * engine values, and a free-form options string.
    */
   void createCollection(t3.utils.connlist.DatabaseNode dbnode, String name, boolean capped, long max, long size, String sess, t3.eldanex.gui.collation.CollationSettings collation, Optional tran, boolean storage, long engine, TimeSeriesOptions timeSeries, ClusteredIndexOptions clusteredIndex, String options);

   void refreshDatabase(t3.utils.connlist.DatabaseNode databaseNode);

   void removeConnectionNode(t3.utils.connlist.ConnectionTreeNode ctn);

   void dropItems(List items);

   void pasteItems(List pasteItems);

   void setItemsEnabled(List pasteItems, boolean enabled);

   /**
    * Besides the IndexDefinition, takes an untyped Function successHandler and a Consumer show as
    * callbacks.
    */
   void createIndex(app.utils.connman.MongoServerConnection connection, String databaseName, String collection_name, IndexDefinition indexOptions, boolean collection, String label, Function successHandler, Consumer show);

   /**
    * runOnCollection takes an extra query string that runForCollection lacks; both hand an untyped
    * Function as the command.
    */
   void runOnCollection(app.utils.connman.MongoServerConnection connection, String databaseName, String collection_name, String query, Function command);

   void runForCollection(app.utils.connman.MongoServerConnection connection, String databaseName, String collectionName, Function command);

   void updateCollection(app.utils.connman.MongoServerConnection connection, String database, String collName, t3.eldanex.gui.collation.CollationSettings ctrl, Consumer passFinished);

   /**
    * Redeclares the resolver method with ConversionException in its throws clause, so callers
    * through this type must handle that checked exception.
    */
   @Override
   DocumentAttribute resolveAttribute(String name) throws ConversionException;

   t3.utils.settings.SettingsStore getSettings();

   t3.utils.clipboard.ClipboardManager getClipboard();

   t3.utils.preferences.PreferenceStore getPreferences();

   DifferenceLists diff(DocumentNode curr);

   /**
    * The four query methods differ only in being sync or async and in whether they take the extra
    * boolean complex; all of them return boolean and take limit, skip, a DocumentParser and an int
    * product version.
    */
   boolean executeQuery(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, String back, int limit, int skip, DocumentParser dbDef, int productVersion);

   boolean executeQueryAsync(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, String back, int limit, int skip, DocumentParser dbDef, int productVersion);

   boolean executeQueryWithFlag(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, String back, boolean complex, int limit, int skip, DocumentParser dbDef, int productVersion);

   boolean executeQueryWithFlagAsync(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, String back, boolean complex, int limit, int skip, DocumentParser dbDef, int productVersion);

   /**
    * exportRows is overloaded: a bare row list, a list with a leftOperand string, or a list with
    * expanded and sorted flags.
    */
   void exportRows(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, List simple, String leftOperand);

   void exportRows(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, List simple);

   void exportRows(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, List simple, boolean expanded, boolean sorted);

   /**
    * exportDocument exports a single ResultDocument, with an overload that adds a leftOperand
    * string.
    */
   void exportDocument(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, ResultDocument r);

   void exportDocument(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, ResultDocument r, String leftOperand);

   void runAction(ReturnMode returnMode);

   /**
    * Takes the same parameters as the six-argument exportDocument overload.
    */
   boolean canExportDocument(app.utils.connman.MongoServerConnection connection, String database, String collection, ReturnMode returnMode, ResultDocument r, String leftOperand);

   void clearView();

   Collection getSelectedItems();

   /**
    * Action-keyed queries: whether a MenuAction is enabled, and the raw list of items it applies
    * to.
    */
   boolean isActionEnabled(MenuAction action);

   List getActionItems(MenuAction action);
}
