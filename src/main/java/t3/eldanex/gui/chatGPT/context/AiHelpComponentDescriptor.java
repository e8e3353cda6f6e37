/*
 * Persisted descriptor for the AI help composite. It reports a fixed type and version to the state
 * framework, and when restored it builds a new AiHelpComposite bound to this descriptor for the
 * requested kind.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class AiHelpComponentDescriptor extends CompositeBase {

	public AiHelpComponentDescriptor() {
		super();
	}

	public AiHelpComponentDescriptor(Map descriptor) {
		super(descriptor);
	}

	@Override
	public int getVersion() {
		return 3;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public AiHelpComposite createView(CompositeKind kind) {
		return new AiHelpComposite(this, kind);
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return this.createView(kind);
	}
	
	static final String TYPE = "AiHelpComposite";
}
