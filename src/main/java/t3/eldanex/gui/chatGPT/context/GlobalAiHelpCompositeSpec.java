package t3.eldanex.gui.chatGPT.context;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * The saved state of the global AI helper: the conversation history, the active conversation, the
 * unsent question, the attached context and the lock. Version 6 and later keep the conversations
 * under "history"; older states are migrated on restore.
 */
public class GlobalAiHelpCompositeSpec extends CompositeBase {

	static final int CURRENT_VERSION = 6;

	private int version = CURRENT_VERSION;

	public GlobalAiHelpCompositeSpec() {
	}

	@SuppressWarnings("rawtypes")
	GlobalAiHelpCompositeSpec(Map map) {
		super(map);
		version = super.getLoadedVersion();
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public int getLoadedVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String getType() {
		return "GlobalAiHelpCompositeSpec";
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return new GlobalAiHelpComposite(this, kind);
	}
}
