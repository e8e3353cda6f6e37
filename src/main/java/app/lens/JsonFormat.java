/*
 * Two JSON output styles, each carrying the lowercase name written for it, plus a mapping from
 * export modes.
 */
package app.lens;

import t3.utils.export.ExportJsonMode;

enum JsonFormat {

    RELAXED("relaxed"),
    CANONICAL("canonical");

    private final String wireName;

    JsonFormat(String wireName) {
        this.wireName = wireName;
    }

    String wireName() {
        return wireName;
    }

    static JsonFormat closestTo(ExportJsonMode jsonMode) {
        // Only the two JSON_MONGOEXPORT modes map to CANONICAL; any other mode, null included,
        // gives RELAXED.
        boolean mongoExport = jsonMode == ExportJsonMode.JSON_MONGOEXPORT
                || jsonMode == ExportJsonMode.JSON_MONGOEXPORT_STRICT;
        return mongoExport ? CANONICAL : RELAXED;
    }
}
