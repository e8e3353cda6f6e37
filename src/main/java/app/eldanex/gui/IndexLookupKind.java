/*
 * Three constants with no fields or methods; only identity and order distinguish them.
 */
package app.eldanex.gui;

enum IndexLookupKind {
    COLLECTION_SCAN, INDEX_NAME, INDEX_SPEC_DOC
}
