// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.update;

/** One installer offered by an update descriptor. */
public class UpdateDescriptorEntry {

	private final String newVersion;
	private final boolean archive;
	private final boolean singleBundle;

	UpdateDescriptorEntry(String newVersion, boolean archive, boolean singleBundle) {
		this.newVersion = newVersion;
		this.archive = archive;
		this.singleBundle = singleBundle;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public boolean isArchive() {
		return archive;
	}

	public boolean isSingleBundle() {
		return singleBundle;
	}

	/** Whether the installer has been downloaded already; this stand-in never downloads. */
	public boolean isDownloaded() {
		return false;
	}
}
