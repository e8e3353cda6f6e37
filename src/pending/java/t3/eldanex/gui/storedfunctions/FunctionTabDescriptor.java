package t3.eldanex.gui.storedfunctions;

import java.util.Map;

import t3.utils.persist.CompositeBase;
import t3.utils.persist.CompositeKind;
import t3.utils.persist.Restorable;

/**
 * Persistence descriptor that recreates a FunctionEditorTab from saved state. Its type id and type
 * name identify function tabs, so changing them would stop saved tabs from restoring.
 */
public class FunctionTabDescriptor extends CompositeBase {
	public FunctionTabDescriptor() {
	}

	public FunctionTabDescriptor(Map map) {
		super(map);
	}

	@Override
	public int getTypeId() {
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
	public Restorable create(CompositeKind kind) {
		return createTab(kind);
	}
}
