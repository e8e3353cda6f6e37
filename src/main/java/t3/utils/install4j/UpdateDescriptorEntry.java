/*
 * Wraps an install4j update descriptor entry and forwards four queries to it: whether it is an
 * archive, whether it is a single bundle, whether it is already downloaded, and its new version
 * string.
 */
package t3.utils.install4j;

import app.utils.Marker;

public class UpdateDescriptorEntry implements Marker {

    private com.install4j.api.update.UpdateDescriptorEntry entry;

    public UpdateDescriptorEntry(com.install4j.api.update.UpdateDescriptorEntry entry) {
        this.entry = entry;
    }

    public boolean isArchive() {
        return entry.isArchive();
    }

    public boolean isSingleBundle() {
        return entry.isSingleBundle();
    }

    public boolean isDownloaded() {
        return entry.isDownloaded();
    }

    public String getNewVersion() {
        return entry.getNewVersion();
    }
}
