package t3.utils.export.source;

import t3.eldanex.gui.model2.QueryOptions;
import app.utils.connman.MongoServerConnection;
import t3.utils.transfer.task.source.RowSource;

/**
 * Builds a RowSource that reads documents for the given connection and query options.
 */
public interface DocumentSourceFactory
{
    /**
     * May return null when there is no connection, as CollectionRef does.
     */
    RowSource createDataSource(MongoServerConnection connection, QueryOptions queryOptions);
}
