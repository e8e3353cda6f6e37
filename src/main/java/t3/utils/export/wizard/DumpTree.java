/*
 * Reads a dump folder's database subfolders and their .bson or .bson.gz files into a two-column
 * tree whose second column edits each node's name. Edits go through rename, which refreshes the
 * viewer and tells the listener. getRenames turns the edited names into namespace pairs, from the
 * dump's names to the new ones, and applyRenames puts saved pairs back onto the nodes, so load has
 * to run first for those nodes to exist.
 */
package t3.utils.export.wizard;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bson.Document;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import t3.utils.export.ExportInfo;

/**
 * The databases and collections of a dump folder as a restore brings them in: each under its name
 * in the dump and the name it is restored as (click to rename).
 */
class DumpTree {

    private final TreeViewer viewer;
    private final NodeDataChangeListener listener;
    /**
     * This same list is the viewer's input, so load only has to clear it, refill it and refresh;
     * getDatabases hands out a copy.
     */
    private final List<DumpDatabaseNode> databases = new ArrayList<>();

    DumpTree(Composite parent, NodeDataChangeListener listener) {
        this.listener = listener;
        viewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setHeaderVisible(true);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the databases list set at the end of the constructor, and its
                // entries are the tree's roots.
                return ((List<?>) input).toArray();
            }

            @Override
            public Object[] getChildren(Object parent) {
                return ((ExportTreeNode) parent).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((ExportTreeNode) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                return ((ExportTreeNode) element).hasChildren();
            }
        });
        TreeViewerColumn original = new TreeViewerColumn(viewer, SWT.NONE);
        original.getColumn().setText("In the dump");
        original.getColumn().setWidth(220);
        original.setLabelProvider(new ExportLabelProvider());
        TreeViewerColumn restored = new TreeViewerColumn(viewer, SWT.NONE);
        restored.getColumn().setText("Restored as");
        restored.getColumn().setWidth(220);
        restored.setLabelProvider(new NodeTooltipProvider());
        restored.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(viewer.getTree());
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                return ((ExportTreeNode) element).getName();
            }

            @Override
            protected void setValue(Object element, Object value) {
                // The edited text is trimmed before rename, so surrounding spaces don't become
                // part of a name.
                rename((ExportTreeNode) element, ((String) value).trim());
            }
        });
        ColumnViewerToolTipSupport.enableFor(viewer);
        viewer.setInput(databases);
    }

    Tree getControl() {
        return viewer.getTree();
    }

    List<DumpDatabaseNode> getDatabases() {
        return new ArrayList<>(databases);
    }

    /** Gives the node a new name (an empty one is ignored) and tells the listener. */
    void rename(ExportTreeNode node, String name) {
        // An empty name or the current one changes nothing and sends no notification.
        if (name.isEmpty() || name.equals(node.getName())) {
            return;
        }
        node.setName(name);
        viewer.refresh();
        listener.nodeDataChanged(node);
    }

    /** Reads the databases and collections of the dump folder (nothing when it is not one). */
    void load(Path folder) {
        // Cleared first, so a null path, a plain file or a missing folder leaves an empty tree.
        databases.clear();
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> list = Files.list(folder)) {
                // Each subfolder, in sorted path order, becomes one database named after the
                // folder; files lying directly in the dump folder are ignored.
                for (Path directory : list.filter(Files::isDirectory).sorted().toList()) {
                    DumpDatabaseNode database = new DumpDatabaseNode(directory.getFileName().toString());
                    database.addSourcePath(directory);
                    addCollections(database, directory);
                    databases.add(database);
                }
            } catch (IOException e) {
                // The failure is only logged; databases read before it stay in the tree.
                Logger.warn(e, "Cannot read the dump folder {}", folder);
            }
        }
        viewer.refresh();
        viewer.expandAll();
    }

    private static void addCollections(DumpDatabaseNode database, Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                // Names starting with "$" are skipped, and so is any file that is neither .bson
                // nor .bson.gz, such as the metadata files.
                if (name.startsWith("$") || !(name.endsWith(".bson") || name.endsWith(".bson.gz"))) {
                    continue;
                }
                boolean gzip = name.endsWith(".gz");
                // Strips the suffix: "orders.bson.gz" gives gzip true and the collection "orders",
                // whose metadata is then looked for as "orders.metadata.json.gz" in the same
                // folder.
                String collection = name.substring(0, name.length() - (gzip ? ".bson.gz" : ".bson").length());
                OpenCollection node = new OpenCollection(collection, database,
                        isTimeSeries(directory.resolve(collection + ".metadata.json" + (gzip ? ".gz" : "")), gzip));
                node.addSourcePath(file);
                database.add(node);
            }
        }
    }

    /** Whether the collection's metadata (written by mongodump) names it a time series collection. */
    private static boolean isTimeSeries(Path metadata, boolean gzip) {
        if (!Files.isRegularFile(metadata)) {
            return false;
        }
        try (InputStream raw = Files.newInputStream(metadata); InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
            // The whole metadata file is read as UTF-8 JSON and only its top-level "type" is
            // compared; a missing field gives false.
            return "timeseries".equals(Document.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("type"));
        } catch (IOException | RuntimeException e) {
            // A metadata file that can't be read or parsed makes the collection count as a plain
            // one instead of failing the load.
            Logger.warn(e, "Cannot read {}", metadata);
            return false;
        }
    }

    /**
     * The renames as restore namespace pairs, from the dump's to the new: a renamed database whose
     * collections keep their names as "db.*", else each collection that moves as "db.collection",
     * collections first.
     */
    Map<String, String> getRenames() {
        Map<String, String> collections = new LinkedHashMap<>();
        Map<String, String> wholeDatabases = new LinkedHashMap<>();
        for (DumpDatabaseNode database : databases) {
            // A database that is unchanged, with all of its collections unchanged, produces no
            // pair.
            if (database.isUnchanged() && database.allChildrenUnchanged()) {
                continue;
            }
            // Only the database moved: one wildcard pair such as "shop.*" covers all its
            // collections and maps to the database's new namespace.
            if (database.allChildrenUnchanged()) {
                wholeDatabases.put(database.getOriginalName() + ".*", database.toExportInfo().getNamespace());
                continue;
            }
            for (ExportTreeNode collection : database.getChildren()) {
                ExportInfo target = collection.toExportInfo();
                // Once the database itself is renamed, every collection gets a pair even if its
                // own name stays, so it follows the database; otherwise only renamed collections
                // get pairs.
                if (!collection.isUnchanged() || !database.isUnchanged()) {
                    collections.put(database.getOriginalName() + "." + collection.getOriginalName(), target.getNamespace());
                }
            }
        }
        // Whole-database pairs are appended after all collection pairs, and the LinkedHashMap
        // keeps that order.
        collections.putAll(wholeDatabases);
        return collections;
    }

    /** Gives the nodes the names of saved renames (see {@link #getRenames()}). */
    void applyRenames(Map<String, String> renames) {
        for (DumpDatabaseNode database : databases) {
            String whole = renames.get(database.getOriginalName() + ".*");
            if (whole != null) {
                // Drops the value's last two characters, so "store.*" gives the database name
                // "store".
                database.setName(whole.substring(0, whole.length() - 2));
            }
            for (ExportTreeNode collection : database.getChildren()) {
                String target = renames.get(database.getOriginalName() + "." + collection.getOriginalName());
                if (target != null) {
                    // Split at the first dot: "store.orders.old" gives the database "store" and
                    // the collection "orders.old". Each collection pair also sets the database's
                    // name, so such a pair renames the database as well.
                    int dot = target.indexOf('.');
                    database.setName(target.substring(0, dot));
                    collection.setName(target.substring(dot + 1));
                }
            }
        }
        viewer.refresh();
    }
}
