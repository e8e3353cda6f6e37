/*
 * Persistence descriptor for function editor tabs. It reports type "FunctionTab" at version 1, can
 * be built empty or from a stored map, and creates the restored tab by passing itself and the
 * given CompositeKind to the FunctionEditorTab constructor.
 */
package t3.eldanex.gui.storedfunctions;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class FunctionTabDescriptor extends CompositeBase {
	public FunctionTabDescriptor() {
	}

	public FunctionTabDescriptor(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getType() {
		return "FunctionTab";
	}

	public FunctionEditorTab createTab(CompositeKind kind) {
		return new FunctionEditorTab(this, kind);
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return createTab(kind);
	}
}
