package t3.utils.state;

import java.util.Map;

/**
 * The saved state of a top-level restorable whose values are filled in by the restorable itself.
 */
public abstract class RestorableFactory extends CompositeBase {

	protected RestorableFactory() {
	}

	/** A new state of the given restorable, stored under its fixed key if it has one. */
	protected RestorableFactory(Restorable restorable) {
		// Without a fixed id the key stays unset, and getKey makes a random one on first use.
		if (restorable.getStateId() != null) setKey(restorable.getStateId());
	}

	@SuppressWarnings("rawtypes")
	protected RestorableFactory(Map map) {
		super(map);
	}
}
