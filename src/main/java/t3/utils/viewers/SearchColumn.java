package t3.utils.viewers;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * A column of a search result list. A row's text, image and colours come from the first of the
 * column's label providers that gives one.
 */
public interface SearchColumn {

	void setText(String text);

	String getText();

	void setWidth(int width);

	int getWidth();

	/**
	 * Earlier providers win over later ones.
	 */
	void addLabelProvider(ColumnLabelProvider provider);

	/** The label provider that asks the added ones in turn. */
	ColumnLabelProvider getLabelProvider();
}
