package app.eldanex.gui;

/**
 * The database a users or roles tab would open on, or the message why the tree selection gives
 * none.
 */
final class ResolveResult {

	private final SidebarTarget target;
	private final String errorMessage;

	private ResolveResult(SidebarTarget target, String errorMessage) {
		this.target = target;
		this.errorMessage = errorMessage;
	}

	static ResolveResult ok(SidebarTarget target) {
		return new ResolveResult(target, null);
	}

	static ResolveResult error(String errorMessage) {
		return new ResolveResult(null, errorMessage);
	}

	/**
	 * An error result always has a null target, so check this before getTarget.
	 */
	boolean hasError() {
		return errorMessage != null;
	}

	String getErrorMessage() {
		return errorMessage;
	}

	SidebarTarget getTarget() {
		return target;
	}
}
