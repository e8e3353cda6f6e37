/*
 * Turns each stored row of an entry's kept documents into one SourceRecord, one row per item.
 */
package t3.history.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bson.Document;

import t3.restore.source.query.CursorException;
import t3.restore.source.record.plain.SourceRecord;

/**
 * The whole documents kept for a history entry.
 */
public class SourceCursor extends HistoryCursor<SourceRecord> {

    public SourceCursor(Connection connection, PreparedStatement statement, Runnable closer) throws SQLException {
        super(connection, statement, closer);
    }

    @Override
    SourceRecord readItem(ResultSet rows) throws SQLException, CursorException {
        String json = rows.getString("document");
        // The cursor moves on before parsing, so a row that cannot be parsed has already been
        // passed when the CursorException is thrown.
        advance();
        try {
            return new SourceRecord(Document.parse(json));
        } catch (RuntimeException e) {
            throw new CursorException("Stored document could not be read", e);
        }
    }
}
