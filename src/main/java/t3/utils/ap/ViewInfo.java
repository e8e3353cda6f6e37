package t3.utils.ap;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * The saved state of a documents view whose documents are handed to it when it opens (not read
 * again from a collection): it records the kind of view by its type, and builds no view back.
 */
public abstract class ViewInfo extends CompositeBase {

	protected ViewInfo() {
	}

	protected ViewInfo(Map map) {
		super(map);
	}

	/** The documents of the view are gone after a restart, so there is nothing to build back. */
	@Override
	public Restorable createRestorable(CompositeKind kind) {
		// Every kind gets null. Subclasses differ only in their type, which is all the saved state
		// records.
		return null;
	}
}
