/*
 * Lazily created singleton history store for aggregations, kept under the "aggregations" key in
 * its own settings file through HistoryBase. loadHistory turns each raw map entry into a Bookmark
 * that holds the aggregate text and an optional timestamp.
 */
package t3.eldanex.gui.query;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.history.HistoryBase;
import t3.eldanex.gui.history.HistoryEntryKeys;

public class AggregationHistory extends HistoryBase {

    @Override
    protected String getStorageKey() {
        return "aggregations";
    }

    @Override
    protected String getSettingsFileName() {
        return "aggregation-history.settings";
    }

    private static AggregationHistory instance;

    private AggregationHistory () {

    }

    public static AggregationHistory getInstance () {
        if (null == instance) {
            instance = new AggregationHistory();
        }
        return instance;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected List loadHistory() {
        List entries = readRawEntries();
        // A null raw list is returned as null, not as an empty list.
        if (entries == null) {
            return null;
        }
        List history = new ArrayList();
        for (Map m : (List<Map>) entries) {
            Object time = m.get(HistoryEntryKeys.getTimestampKey());
            Instant timestamp = null;
            // A timestamp is read only when it is stored as a Long of epoch milliseconds. Any
            // other type leaves it null.
            if (time instanceof Long) {
                timestamp = Instant.ofEpochMilli((Long) time);
            }
            // String.valueOf turns a missing value into the text "null" rather than a null
            // reference.
            String aggregate = String.valueOf(m.get(Bookmark.getHistoryType().getSpecificTypeString()));
            history.add(new Bookmark(aggregate, timestamp));
        }
        return toEntries(history);
    }
}
