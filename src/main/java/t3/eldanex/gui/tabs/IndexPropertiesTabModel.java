/*
 * Saved state for an index properties tab: version 1, with the type tag "IndexPropertiesTab". The
 * map constructor restores the attributes, and createRestorable builds the tab from this model and
 * the given CompositeKind.
 */
package t3.eldanex.gui.tabs;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class IndexPropertiesTabModel extends CompositeBase {
	public IndexPropertiesTabModel() {}

	public IndexPropertiesTabModel(Map<String, Object> attributes) {
		super(attributes);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getType() {
		return "IndexPropertiesTab";
	}

	public IndexPropertiesTab createTab(CompositeKind kind) {
		return new IndexPropertiesTab(this, kind);
	}

	@Override
	public Restorable createRestorable(CompositeKind kind) {
		return createTab(kind);
	}
}
