package t3.utils.settings;

/**
 * The view a collection opens in by default.
 */
public enum ViewType {
	/**
	 * Adding a constant stops any exhaustive switch over ViewType from compiling until that switch
	 * handles it.
	 */
	COLLECTION_VIEW, INTELLISHELL, SQL, AGGREGATION_BUILDER
}
