/*
 * Reads the stored undo steps of one history entry and groups them into one ChangeEntry per
 * document. It relies on the rows being sorted by doc_id and then seq, so each document's steps
 * arrive together and in step order.
 */
package t3.history.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.restore.model.DocumentId;
import t3.history.query.entry.change.ChangeEntry;
import t3.history.query.entry.change.ChangeRequest;
import t3.restore.source.query.CursorException;
import t3.restore.source.record.RecordEncoder;

/**
 * The undo steps of a history entry, one {@link ChangeEntry} per document. Rows come ordered by
 * document and step.
 */
public class ChangeCursor extends HistoryCursor<ChangeEntry> {

    public ChangeCursor(Connection connection, PreparedStatement statement, Runnable closer) throws SQLException {
        super(connection, statement, closer);
    }

    @Override
    ChangeEntry readItem(ResultSet rows) throws SQLException, CursorException {
        // Rows (A,1),(A,2),(B,1) yield A with two requests, leaving the cursor on B. The more flag
        // stops reading once advance has moved past the last row.
        String idJson = rows.getString("doc_id");
        List<ChangeRequest> requests = new ArrayList<>();
        boolean more = true;
        try {
            while (more && idJson.equals(rows.getString("doc_id"))) {
                String set = rows.getString("set_doc");
                String unset = rows.getString("unset_doc");
                // A row with set_doc becomes a set step; otherwise unset_doc is parsed as an unset
                // step.
                requests.add(set != null ? ChangeRequest.set(Document.parse(set)) : ChangeRequest.unset(Document.parse(unset)));
                more = advance();
            }
            return new ChangeEntry(DocumentId.of(RecordEncoder.idFromJson(idJson)), requests);
        } catch (RuntimeException e) {
            throw new CursorException("Stored change could not be read", e);
        }
    }
}
