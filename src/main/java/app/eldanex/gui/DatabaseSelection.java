package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.DatabaseNode;

/**
 * The databases of a selection, and whether nothing else was selected.
 */
record DatabaseSelection(List<DatabaseNode> databases, boolean onlyDatabases) {
}
