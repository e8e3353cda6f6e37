package app.utils.docsview;

import java.util.Map;
import java.util.function.Supplier;

import app.utils.VersionConverter;
import app.utils.ConverterBase;

/**
 * Registers the field converter of the tree view state, under its DEFAULT_VERSION.
 */
class DocsTreeViewStateConverter extends ConverterBase {

	protected DocsTreeViewStateConverter() {
		super(DocsTreeViewState.class);
	}

	@Override
	protected void registerConverters(Map map) {
		// The map holds a supplier keyed by format version, not a converter instance.
		map.put(DocumentViewStateConverter.DEFAULT_VERSION, (Supplier<VersionConverter>) DocumentViewStateConverter::new);
	}
}
