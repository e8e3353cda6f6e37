/*
 * Converts the editor's current index into a BSON document through VectorIndexDefinitionBuilder
 * and serializes it with indentation; every call rebuilds the JSON from the editor's present
 * state.
 */
package app.searchindex.ui;

import org.bson.json.JsonWriterSettings;

import app.vectorsearch.VectorIndexDefinitionBuilder;

/**
 * Renders the editor's current index definition as indented JSON.
 */
final class IndexJsonFormatter {

    private static final JsonWriterSettings WRITER_SETTINGS =
            JsonWriterSettings.builder().indent(true).build();

    private final VectorIndexDefinitionBuilder modelConverter =
            new VectorIndexDefinitionBuilder();

    String toJson(IndexEditor model) {
        return modelConverter.buildIndex(model.buildIndex()).toJson(WRITER_SETTINGS);
    }
}
