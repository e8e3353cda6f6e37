package t3.utils.keys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what keys do in a control: each key (an accelerator: key code plus modifiers) runs an
 * action.
 */
public class KeyBindingBuilder {

	/**
	 * Keyed by the full accelerator. Binding the same key again replaces the earlier action.
	 */
	private final Map<Integer, Runnable> actions = new LinkedHashMap<>();

	/** Starts the binding of the key. */
	public Step on(int accelerator) {
		return new Step(accelerator);
	}

	/** The action of the key, or null. */
	public Runnable actionFor(int accelerator) {
		return actions.get(accelerator);
	}

	/** The key of a binding, waiting for its action. */
	public final class Step {
		/**
		 * Nothing is stored until run() is called.
		 */
		private final int accelerator;

		private Step(int accelerator) {
			this.accelerator = accelerator;
		}

		public KeyBindingBuilder run(Runnable action) {
			actions.put(accelerator, action);
			return KeyBindingBuilder.this;
		}
	}
}
