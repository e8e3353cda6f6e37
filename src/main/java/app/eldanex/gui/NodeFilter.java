/*
 * Four node kinds, each paired with a redacted variant, plus ALL.
 */
package app.eldanex.gui;

enum NodeFilter {

    ADDITIONAL_INFO,

    ADDITIONAL_INFO_REDACTED,

    COLLECTION,

    COLLECTION_REDACTED,

    DATABASE,

    DATABASE_REDACTED,

    SERVER,

    SERVER_REDACTED,

    ALL,
}
