/*
 * Holds a list column's title, an untyped formatter function and a column width, all fixed at
 * construction.
 */
package app.searchindex.ui;

import java.util.function.Function;

/**
 * Column definition for one editor list.
 */
final class ColumnSpec {

	final String title;
	final Function formatter;
	final int columnWidth;

	ColumnSpec(String title, Function formatter, int columnWidth)
	{
		this.title = title;
		this.formatter = formatter;
		this.columnWidth = columnWidth;
	}

}
