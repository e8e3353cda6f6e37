package app.searchindex.ui;

/** Editor modes for an index definition, each with its display label. */
enum IndexEditorKind {
    /**
     * Each label is the text shown for its mode; FORM is labelled "Vector Index".
     */
    FORM("Vector Index"), JSON("JSON Editor");

    private final String label;

    IndexEditorKind(final String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
