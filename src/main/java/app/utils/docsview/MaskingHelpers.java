/*
 * Static helpers that route data masking questions for a connection through a masking service and
 * a scanner status. The overloads without service arguments use the default instances, while the
 * longer ones take them as parameters. executeQuery counts remembered children, and
 * createOpenAction builds the status message shown when a container is opened.
 */
package app.utils.docsview;

import java.util.List;

import app.masking.MaskingService;
import app.masking.ScannerStatus;
import app.query.masking.MaskLevel;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.hex.paging.ProtectionFactory;
import t3.utils.document.DocumentContainer;

final class MaskingHelpers {

    private MaskingHelpers() {}

    /**
     * Reports whether masking is enabled for the connection.
     */
    static boolean isConnected(MongoServerConnection connection) {
        return MaskingService.getDefault().isEnabled(connection);
    }

    static
    int executeQuery(MongoServerConnection connection, DocumentQueryResult source, List docs) {
        return executeQuery(MaskingService.getDefault(), connection, source, docs);
    }

    static
    int executeQuery(MaskingService masking, MongoServerConnection connection, DocumentQueryResult source, List children) {
        // With no query result there is nothing to count, so 0 is returned.
        if (source == null) return 0;

        // The protection for the connection and query type is passed as a supplier, so it is built
        // only if countRememberedWith asks for it.
        return masking.countRememberedWith(connection, () -> ProtectionFactory.protectionOf(connection, source.getQueryType()), children);
    }

    static
    StatusMessage createOpenAction(MongoServerConnection connection, DocumentContainer container) {
        return createOpenAction(MaskingService.getDefault(), ScannerStatus.getDefault(), connection, container);
    }

    static
    StatusMessage createOpenAction(MaskingService masking, ScannerStatus scanner, MongoServerConnection connection, DocumentContainer container) {
        // NONE when there is no container or masking is off for this connection; otherwise the
        // level comes from the container's fields.
        if (container == null) return StatusMessage.NONE;
        if (!masking.isEnabled(connection)) return StatusMessage.NONE;

        MaskLevel maskLevel = MaskLevel.of(container.getFields());
        // The scanner check is passed as a method reference, so it is asked when the message needs
        // it.
        return StatusMessage.of(maskLevel, scanner::isUnavailable);
    }

}
