/*
 * Keeps tree view states in a property store, keyed by query type prefix plus container name, with
 * each value parsed from XML.
 */
package app.utils.docsview;

import java.util.Optional;

import t3.utils.document.DocumentContainer;

/**
 * Tree view settings store.
 */
public class DocsTreeSettings extends FilePropertyStore {

	DocsTreeSettings() {
		super("docsview.settings.tree");
	}

	protected Optional prefixedKeyOf(DocsQueryType queryType, DocumentContainer container) {
		// A container without a name gives an empty key; otherwise the prefix is put directly
		// before the name.
		return container.getName().map(s -> queryType.getPrefix() + s);
	}

	protected DocsTreeViewState createSettings(String data) {
		return DocsTreeViewState.fromXml(data);
	}

	@Override
	protected ViewState parseValue(String value) {
		return createSettings(value);
	}

	@Override
	protected Optional propertyKey(DocsQueryType queryType, Object data) {
		return prefixedKeyOf(queryType, (DocumentContainer) data);
	}
}
