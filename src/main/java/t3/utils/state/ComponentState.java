package t3.utils.state;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * A plain saved state of values by name, for restorables that need no state type of their own.
 * The restorable is built back through its constructor taking (ComponentState, CompositeKind).
 * The version is 2; a state of version 1 comes from before the controls' values were kept by name.
 */
public class ComponentState extends CompositeBase {

	static final int CURRENT_VERSION = 2;

	public ComponentState() {
	}

	@SuppressWarnings("rawtypes")
	public ComponentState(Map map) {
		super(map);
	}

	/** The version the state was saved with (the current one for a new state). */
	@Override
	public int getVersion() {
		return getLoadedVersion();
	}

	@Override
	public int getLoadedVersion() {
		// A state not read back from storage reports the current version, so a new state is saved
		// as version 2.
		return isLoaded() ? super.getLoadedVersion() : CURRENT_VERSION;
	}

	@Override
	public String getType() {
		return "ComponentState";
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		String type = getRestorableClass();
		if (type == null) throw new IllegalStateException("The state does not name its restorable");
		try {
			Class<?> restorable = Class.forName(type, true, ComponentState.class.getClassLoader());
			// The restorable needs a constructor taking exactly (ComponentState, CompositeKind);
			// setAccessible lets it be non-public.
			Constructor<?> constructor = restorable.getDeclaredConstructor(ComponentState.class, CompositeKind.class);
			constructor.setAccessible(true);
			return (Restorable) constructor.newInstance(this, kind);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot restore a " + type, e);
		}
	}
}
