/*
 * Turns a source record into a BSON document by encoding the record's content to JSON and parsing
 * that JSON.
 */
package app.bson.convert;

import org.bson.Document;

import t3.restore.source.record.RecordEncoder;
import t3.restore.source.record.plain.SourceRecord;

public class DocumentConverter {

    public static Document toDocument(SourceRecord record) {
        String json = RecordEncoder.toJson(record.getContent());
        return Document.parse(json);
    }
}
