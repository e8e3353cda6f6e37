/*
 * Registers the field converter for DocsTableViewState under its DEFAULT_VERSION, supplying a new
 * DocsTableViewStateFieldConverter on demand.
 */
package app.utils.docsview;

import java.util.Map;
import java.util.function.Supplier;

import app.utils.VersionConverter;
import app.utils.ConverterBase;

class DocsTableViewStateConverter extends ConverterBase {
	protected DocsTableViewStateConverter() {
		super(DocsTableViewState.class);
	}

	@Override
	protected void registerConverters(Map map) {
		map.put(DocsTableViewStateFieldConverter.DEFAULT_VERSION,
				(Supplier<VersionConverter>) DocsTableViewStateFieldConverter::new);
	}

}
