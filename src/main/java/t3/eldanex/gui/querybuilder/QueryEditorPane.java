package t3.eldanex.gui.querybuilder;

/**
 * An editor that can show the visual query builder beside its script.
 */
public interface QueryEditorPane {

	/** Shows the query builder (true) or hides it. */
	void showQueryBuilder(boolean show);

	/** Whether the query builder is shown. */
	boolean isQueryBuilderShown();
}
