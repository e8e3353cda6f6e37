package t3.utils.export;

/**
 * Where copied data goes: added to the existing target, into a new target under another name, or
 * replacing the target.
 */
public enum ExportTargetMode {
	/**
	 * The order of these constants is the order of the radio buttons in ExportDialog.
	 */
	APPEND("Add to the existing one"),
	CREATE_NEW_TARGET("Create a new one named"),
	REPLACE_TARGET("Replace the existing one");

	private final String label;

	ExportTargetMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
