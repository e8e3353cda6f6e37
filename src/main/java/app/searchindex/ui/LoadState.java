package app.searchindex.ui;

/// The load state of the search indexes.
public enum LoadState {
    NOT_LOADED,

    LOADING,

    LOADED,

    FAILED
}
