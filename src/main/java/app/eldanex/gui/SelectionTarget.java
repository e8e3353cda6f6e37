package app.eldanex.gui;

/** The database and (null for none) the collection to select in the connection tree. */
record SelectionTarget(String database, String collection) {
}
