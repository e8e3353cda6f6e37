package t3.utils.viewers;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * A label provider for a column of a search result list.
 */
public abstract class ResultColumnLabelProvider extends ColumnLabelProvider {
}
