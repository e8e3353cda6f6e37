/*
 * Holds a column's header text, its width and an ordered list of label providers. getLabelProvider
 * combines them into one provider that takes each cell's text, image and foreground colour from
 * the first added provider giving a non-null answer.
 */
package t3.utils.viewers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * A search result column that asks its label providers in the order they were added.
 */
public class BasicSearchColumn implements SearchColumn {

	private final List<ColumnLabelProvider> providers = new ArrayList<>();
	private String text = "";
	private int width = 100;

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void addLabelProvider(ColumnLabelProvider provider) {
		providers.add(provider);
	}

	/**
	 * Returns null when no provider answers or when none were added.
	 */
	private <T> T first(Function<ColumnLabelProvider, T> question) {
		for (ColumnLabelProvider provider : providers) {
			T answer = question.apply(provider);
			if (answer != null) {
				return answer;
			}
		}
		return null;
	}

	@Override
	public ColumnLabelProvider getLabelProvider() {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String answer = first(p -> p.getText(element));
				// Text falls back to an empty string instead of null, while image and colour may
				// stay null.
				return answer == null ? "" : answer;
			}

			@Override
			public Image getImage(Object element) {
				return first(p -> p.getImage(element));
			}

			@Override
			public Color getForeground(Object element) {
				return first(p -> p.getForeground(element));
			}
		};
	}
}
