package t3.utils.hex.paging;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.masking.QueryRequest;
import app.utils.connman.MongoServerConnection;
import t3.utils.query.find.FindQuery;
import t3.utils.query.spec.QueryArguments;
import t3.utils.query.spec.QuerySpec;

/**
 * Builds the {@link QueryRequest} that identifies a request for protection.
 *
 * <p><b>Contract.</b> A request is treated as a <em>simple</em> find only when it is a
 * {@link FindQuery} whose explicit projection (if any) is simple.  A request whose
 * projection cannot be inspected fails closed to the derived protection.</p>
 */
public final class ProtectionFactory {

    private ProtectionFactory() { }

    public static QueryRequest protectionOf(
            final MongoServerConnection connection,
            final QuerySpec query) {
        if (query == null) {
            return QueryRequest.create(connection, null, null);
        }
        final String database = query.database();
        final String collection = query.collection();
        return usesSimpleProjection(query)
                ? QueryRequest.createSimple(connection, database, collection)
                : QueryRequest.create(connection, database, collection);
    }

    private static boolean usesSimpleProjection(final QuerySpec query) {
        if (!(query instanceof FindQuery)) {
            return false;
        }
        final FindQuery find = (FindQuery) query;
        try {
            // Missing projection arguments count as simple; only a second find argument is
            // inspected.
            final QueryArguments findArgs = find.argsOf("find");
            return findArgs == null
                    || findArgs.size() < 2
                    || isSimpleProjection(findArgs.get(1));
        } catch (final RuntimeException cannotVerify) {
            Logger.debug(
                    "The projection of a find could not be inspected, its pages are derived: {}",
                    cannotVerify.getClass().getName());
            // A projection that cannot be inspected uses the non-simple request.
            return false;
        }
    }

    private static boolean isSimpleProjection(final Object projection) {
        return projection == null
                || (projection instanceof Document
                        && SimpleFilterCheck.isSimpleFilter((Document) projection));
    }

}
