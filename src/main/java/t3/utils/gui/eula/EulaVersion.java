package t3.utils.gui.eula;

/**
 * The version of the end user license agreement text, as it is recorded once accepted.
 */
public record EulaVersion(String id) {

	/**
	 * Whether the version is known; an unknown version never counts as accepted.
	 */
	public boolean isRecognized() {
		// Null, empty and blank ids are all unknown.
		return id != null && !id.isBlank();
	}

	@Override
	public String toString() {
		// Empty rather than "null" for an unknown version.
		return id == null ? "" : id;
	}
}
