package t3.utils.hex.paging;

import app.utils.connman.MongoServerConnection;
import t3.utils.query.spec.QuerySpec;

/**
 * An adaptive fetcher that always takes the first look before masking and numbers
 * its documents on from a given position.
 */
public class ProtectedBatchFetcher extends AdaptiveBatchFetcher {

    public ProtectedBatchFetcher(final MongoServerConnection connection, final QuerySpec request, final int limitPosition,
                                 final int nextBatchSize, final int documentLimit, final PageResultListener listener) {
        super(connection, request, listener, nextBatchSize);
        // Documents are numbered on from limitPosition, so the first document read is
        // limitPosition + 1.
        this.documentNumber = limitPosition;
        this.pageResult.setOffset(limitPosition);
        // Both limits are the same value, so the result has no warning range before its hard stop.
        this.pageResult.setSoftLimit(documentLimit);
        this.pageResult.setHardLimit(documentLimit);
    }

    @Override
    protected boolean usesFirstLook() {
        return true;
    }

}
