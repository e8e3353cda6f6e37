/*
 * Holds the default registry, built with ScanOptions.DEFAULT on first use of the class.
 */
package app.query.remembered;

final class RegistryHolder {
	private RegistryHolder() {}

	static final RememberedFieldsRegistry DEFAULT_REGISTRY = new RememberedFieldsRegistry(ScanOptions.DEFAULT);
}
