/*
 * Registers the version converters for DocsTreeViewState with ConverterBase; one converter is
 * registered here, under the default version.
 */
package app.utils.docsview;

import java.util.Map;
import java.util.function.Supplier;

import app.utils.ConverterBase;
import app.utils.VersionConverter;

/**
 * Registers the converters for the tree view state.
 */
class ViewRegistry extends ConverterBase {

	protected ViewRegistry() {
		super(DocsTreeViewState.class);
	}

	@Override
	protected void registerConverters(Map converters) {
		// A supplier, so each get call makes a new converter.
		converters.put(DocumentViewStateConverter.DEFAULT_VERSION, (Supplier<VersionConverter>) DocumentViewStateConverter::new);
	}
}
