/*
 * Node of a two-level import tree, where a parentless node is a database and a node with a parent
 * is a collection inside it. Each node keeps its loaded name fixed as originalName, while name can
 * change through renaming. Equality and hashing use the original name, so a rename doesn't change
 * a node's identity. Source paths collected for the node feed toExportInfo, which uses only the
 * first. This base node has no children: getChildren returns an empty list, and hasChildren and
 * allChildrenUnchanged build on it.
 */
package t3.utils.export.wizard;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import t3.utils.export.ImportSource;
import t3.utils.export.ExportInfo;

class ExportTreeNode {

    private final ExportTreeNode parent;
    private final String originalName;
    private String name;
    private ImportSource source;
    private final List<Path> sourcePaths = new ArrayList<>();

    protected ExportTreeNode(String name, ImportSource source, ExportTreeNode parent) {
        this.originalName = name;
        this.name = originalName;
        this.source = source;
        this.parent = parent;
    }

    protected ExportTreeNode(String name, ImportSource source) {
        this(name, source, null);
    }

    public ExportTreeNode getParent() {
        return parent;
    }

    /**
     * A database yields its name, null and the path. A collection yields its parent's current
     * name, its own name and the path, so renaming a database shows up in its collections' export
     * info.
     */
    public ExportInfo toExportInfo() {
        Path sourcePath = getFirstSourcePath();
        if (parent == null) {
            // Database
            return new ExportInfo(getName(), null, sourcePath);
        }
        else {
            // Collection
            return new ExportInfo(parent.getName(), getName(), sourcePath);
        }
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnchanged() {
        return getName().equals(getOriginalName());
    }

    public boolean allChildrenUnchanged() {
        return getChildren().stream().allMatch(ExportTreeNode::isUnchanged);
    }

    public void setSource(ImportSource source) {
        this.source = source;
    }

    public ImportSource getSource() {
        return source;
    }

    /**
     * Null paths are dropped, so the list holds only real paths; duplicates are kept.
     */
    public void addSourcePath(Path sourcePath) {
        if (sourcePath == null) {
            return;
        }
        sourcePaths.add(sourcePath);
    }

    public List<Path> getSourcePaths() {
        // Returns a copy, so callers can't change the node's own list.
        return new ArrayList<>(sourcePaths);
    }

    @Deprecated
    public Path getFirstSourcePath() {
        // With two or more paths an error is logged and only the first is returned; with none the
        // result is null.
        if (sourcePaths.size() > 1) {
            Logger.error("Multiple sources found, only the FIRST will be used");
        }
        return sourcePaths.stream().findFirst().orElse(null);
    }

    public List<ExportTreeNode> getChildren() {
        return Collections.emptyList();
    }

    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * hashCode and equals both use the original name, so a renamed node hashes as it did before
     * the rename.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getOriginalName(), getClass());
    }

    @Override
    public boolean equals(Object that) {
        if (!this.getClass().equals(that.getClass())) {
            return false;
        }

        final ExportTreeNode other = (ExportTreeNode) that;
        return Objects.equals(this.getOriginalName(), other.getOriginalName())
                && Objects.equals(this.getParent(), other.getParent());
    }
}
