// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.update;

import java.util.List;

/** The entries of an update descriptor (updates.xml) and the version installed here. */
public class UpdateDescriptor {

	private final List<UpdateDescriptorEntry> entries;
	private final String installedVersion;

	UpdateDescriptor(List<UpdateDescriptorEntry> entries, String installedVersion) {
		this.entries = entries;
		this.installedVersion = installedVersion;
	}

	/**
	 * The entry with the highest version above the installed one, or null when there is none, or
	 * when the installed version is unknown (not an installation).
	 */
	public UpdateDescriptorEntry getPossibleUpdateEntry() {
		if (installedVersion == null) return null;
		UpdateDescriptorEntry best = null;
		for (UpdateDescriptorEntry entry : entries) {
			if (UpdateChecker.compareVersions(entry.getNewVersion(), installedVersion) > 0
					&& (best == null || UpdateChecker.compareVersions(entry.getNewVersion(), best.getNewVersion()) > 0)) {
				best = entry;
			}
		}
		return best;
	}
}
