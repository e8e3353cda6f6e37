package t3.utils.export.source;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import app.utils.Feature;
import app.utils.DocumentMessages;
import app.utils.PlatformUtils;
import t3.utils.export.DisplayItem;

/**
 * Export source shown as a display item. Concrete sources that extend SerializableExportSource are
 * rebuilt from their maps by SerializableExportSource.fromMap.
 */
public interface ExportSource2 extends DisplayItem {
    boolean isSupported();

    default boolean isPartial() { return false; }
    default boolean isCompressed() { return false; }
    default String getDescription() { return null; }
    default String getPreview() throws Exception { return null; }

    String getLabel();
    String getTitle();
    StyledString getStyledLabel();
    UUID getConnectionId();
    String getDatabaseName();
    String getCollectionName();
    String getMimeType();
    String getSchemaName();

    Path resolvePath(String string);
    default Path resolveOutputPath(String string) { return resolvePath(string); }
    default boolean isSingleFile() { return false; }

    Map toMap();

    default String getTableKey() { return "table_name"; }

    default boolean isExportable() { return true; }

    boolean isLoaded();

    boolean isRemote();

    default List getValues(ExportOptions targetPath) throws Exception {
        // fetchPairs must return Pair elements. Each pair keeps only its value, in order, and the
        // key is dropped. Any other element type fails with ClassCastException.
        return (List) ((List<Pair>) fetchPairs(targetPath)).stream().map(Pair::getValue).collect(Collectors.toList());
    }

    List fetchPairs(ExportOptions targetPath) throws Exception;

    @Override
    default String getDisplayName() {
        return getTitle();
    }

    NodeType getNodeType();

    /** Whether the source names a connection (a script job unit without one has no source yet). */
    default boolean isDefined() {
        return getConnectionId() != null;
    }

    /** The name of the source's connection, the root of its "root > parent > child" label. */
    default String getRootName() {
        var settings = getConnectionId() == null ? null : app.utils.connman.ConnectionManager2.getInstance().findConnection(getConnectionId());
        return settings == null ? "unspecified" : settings.getName();
    }

    default String getParentLabel() {
        return getDatabaseName();
    }

    default String getChildLabel() {
        return getCollectionName();
    }

    default String getParentDetail() {
        return null;
    }

    default String getChildDetail() {
        return null;
    }

    default Feature getAppFeature() {
        return null;
    }

    /**
     * Returns fileName unchanged unless both arguments are non-null and the platform is Windows.
     * Only then are trailing spaces and dots replaced with replaceWith. A null fileName comes back
     * as null.
     */
    default String sanitizeFileName(String fileName, String replaceWith) {
        if (fileName != null && (replaceWith != null && PlatformUtils.isWindows())) {
            // On Windows, trailing dots and spaces are replaced
            if(fileName.endsWith(".") || fileName.endsWith(" ")) {
                fileName = DocumentMessages.replaceTrailingChars(fileName, replaceWith, Arrays.asList(' ', '.'));
            }
            return fileName;
        }

        return fileName;
    }

}
