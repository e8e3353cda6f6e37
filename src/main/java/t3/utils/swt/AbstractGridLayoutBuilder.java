package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * The chained setters shared by {@link GridLayoutBuilder} and {@link GridLayoutBuilder.Defaults}, kept on a JFace
 * {@link GridLayoutFactory}. Each setter returns the builder it was called on. The four-value margin setters take
 * JFace's order: left, right, top, bottom.
 */
public abstract class AbstractGridLayoutBuilder<B extends AbstractGridLayoutBuilder<B>> {

	/**
	 * Every setter changes this one factory in place, so settings pile up and each build()
	 * reflects all calls so far.
	 */
	protected final GridLayoutFactory factory;

	protected AbstractGridLayoutBuilder(GridLayoutFactory factory) {
		this.factory = factory;
	}

	/**
	 * The cast holds as long as every subclass names itself as B.
	 */
	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	public B numColumns(int columns) {
		factory.numColumns(columns);
		return self();
	}

	public B columns(int columns) {
		return numColumns(columns);
	}

	public B equalWidth(boolean equal) {
		factory.equalWidth(equal);
		return self();
	}

	public B makeColumnsEqual(boolean equal) {
		return equalWidth(equal);
	}

	/** marginWidth and marginHeight. */
	public B margins(int width, int height) {
		// Sets marginWidth and marginHeight. GridLayout adds these to the per-side margins, so a
		// side gets, for example, marginWidth + marginLeft.
		factory.margins(width, height);
		return self();
	}

	public B margin(int width, int height) {
		return margins(width, height);
	}

	public B marginSize(int width, int height) {
		return margins(width, height);
	}

	public B extendedMargins(int left, int right, int top, int bottom) {
		factory.extendedMargins(left, right, top, bottom);
		return self();
	}

	/**
	 * Same order as extendedMargins. Only the per-side margins change; marginWidth and
	 * marginHeight stay.
	 */
	public B margins(int left, int right, int top, int bottom) {
		return extendedMargins(left, right, top, bottom);
	}

	public B edgeMargins(int left, int right, int top, int bottom) {
		return extendedMargins(left, right, top, bottom);
	}

	public B extraMargins(int left, int right, int top, int bottom) {
		return extendedMargins(left, right, top, bottom);
	}

	public B padding(int left, int right, int top, int bottom) {
		return extendedMargins(left, right, top, bottom);
	}

	/** The top and bottom margins; left and right stay. */
	public B marginHeight(int top, int bottom) {
		// A throwaway layout is built only to read the current left and right margins, so that
		// they survive the call. These are the per-side margins, not marginWidth.
		GridLayout current = factory.create();
		return extendedMargins(current.marginLeft, current.marginRight, top, bottom);
	}

	/** The left and right margins; top and bottom stay. */
	public B marginWidth(int left, int right) {
		// Reads the current top and bottom per-side margins the same way, so they survive the
		// call.
		GridLayout current = factory.create();
		return extendedMargins(left, right, current.marginTop, current.marginBottom);
	}

	public B spacing(int horizontal, int vertical) {
		factory.spacing(horizontal, vertical);
		return self();
	}

	/** A new GridLayout each call. */
	public GridLayout build() {
		return factory.create();
	}

	public GridLayout buildLayout() {
		return build();
	}
}
