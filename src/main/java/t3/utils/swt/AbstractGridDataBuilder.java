package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;

/**
 * The chained setters shared by {@link GridDataBuilder} and {@link GridDataBuilder.Defaults}, kept on a JFace
 * {@link GridDataFactory}. Each setter returns the builder it was called on.
 */
public abstract class AbstractGridDataBuilder<B extends AbstractGridDataBuilder<B>> {

	/**
	 * Every setter changes this one factory in place. Settings pile up: a later call of a kind
	 * overrides an earlier one, and each build() reflects all calls so far.
	 */
	protected final GridDataFactory factory;

	protected AbstractGridDataBuilder(GridDataFactory factory) {
		this.factory = factory;
	}

	/**
	 * The cast holds as long as every subclass names itself as B, as GridDataBuilder and its
	 * Defaults do.
	 */
	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	public B align(int horizontal, int vertical) {
		factory.align(horizontal, vertical);
		return self();
	}

	public B alignment(int horizontal, int vertical) {
		return align(horizontal, vertical);
	}

	public B grab(boolean horizontal, boolean vertical) {
		factory.grab(horizontal, vertical);
		return self();
	}

	public B setGrab(boolean horizontal, boolean vertical) {
		return grab(horizontal, vertical);
	}

	/** Lets the cell take the excess space in the given directions (the same as {@link #grab}). */
	public B fill(boolean horizontal, boolean vertical) {
		return grab(horizontal, vertical);
	}

	public B span(int horizontal, int vertical) {
		factory.span(horizontal, vertical);
		return self();
	}

	public B setSpan(int horizontal, int vertical) {
		return span(horizontal, vertical);
	}

	public B hint(int width, int height) {
		factory.hint(width, height);
		return self();
	}

	public B hint(Point hint) {
		factory.hint(hint);
		return self();
	}

	public B sizeHint(int width, int height) {
		return hint(width, height);
	}

	public B sizeHint(Point hint) {
		return hint(hint);
	}

	/**
	 * Sets the preferred-size hints, the same as hint. It does not set a fixed size.
	 */
	public B size(int width, int height) {
		return hint(width, height);
	}

	/**
	 * Sets both the width and the height hint, not the width alone.
	 */
	public B widthHint(int width, int height) {
		return hint(width, height);
	}

	/**
	 * Minimum size the layout may shrink the cell to. It is kept apart from the hints.
	 */
	public B minSize(int width, int height) {
		factory.minSize(width, height);
		return self();
	}

	public B minimum(int width, int height) {
		return minSize(width, height);
	}

	public B indent(int horizontal, int vertical) {
		factory.indent(horizontal, vertical);
		return self();
	}

	/** GridData has no margins of its own: the control is indented by the given amounts. */
	public B margin(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	public B margins(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	public B padding(int horizontal, int vertical) {
		return indent(horizontal, vertical);
	}

	/**
	 * An excluded control is neither sized nor placed by the grid, and it takes no cell.
	 */
	public B exclude(boolean exclude) {
		factory.exclude(exclude);
		return self();
	}

	/** A new GridData each call. */
	public GridData build() {
		return factory.create();
	}

	public GridData buildData() {
		return build();
	}
}
