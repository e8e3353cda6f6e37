package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;

/**
 * Builds {@link org.eclipse.swt.layout.GridLayout} on JFace's {@link GridLayoutFactory}. The entry points start
 * from JFace's fill defaults (one column, no margins, default spacing), except {@link #swtDefaults()} and
 * {@link #createForDialog()} (the defaults of {@code new GridLayout()}) and the compact ones (no margins, no
 * spacing).
 */
public final class GridLayoutBuilder extends AbstractGridLayoutBuilder<GridLayoutBuilder> {

	/**
	 * Private: builders are made only through the static entry points.
	 */
	private GridLayoutBuilder(GridLayoutFactory factory) {
		super(factory);
	}

	public static GridLayoutBuilder create() {
		// Each call starts a new factory, so builders never share settings.
		return new GridLayoutBuilder(GridLayoutFactory.fillDefaults());
	}

	public static GridLayoutBuilder builder() {
		return create();
	}

	public static GridLayoutBuilder layout() {
		return create();
	}

	public static GridLayoutBuilder newBuilder() {
		return create();
	}

	public static GridLayoutBuilder newInstance() {
		return create();
	}

	public static GridLayoutBuilder gridLayout() {
		return create();
	}

	public static GridLayoutBuilder defaults() {
		return create();
	}

	public static GridLayoutBuilder createDefault() {
		return create();
	}

	public static GridLayoutBuilder newDefaultBuilder() {
		return create();
	}

	public static GridLayoutBuilder defaultLayoutBuilder() {
		return create();
	}

	public static GridLayoutBuilder layoutBuilder() {
		return create();
	}

	public static GridLayoutBuilder newLayoutBuilder() {
		return create();
	}

	public static GridLayoutBuilder createForRow() {
		return create();
	}

	/** Columns of equal width. */
	public static GridLayoutBuilder equalWidth() {
		// Every column gets the width of the widest one.
		return create().equalWidth(true);
	}

	/** No margins and no spacing. */
	public static GridLayoutBuilder compact() {
		// The fill defaults already have no margins, so only the spacing needs clearing.
		return create().spacing(0, 0);
	}

	public static GridLayoutBuilder createCompact() {
		return compact();
	}

	public static GridLayoutBuilder newTightLayoutBuilder() {
		return compact();
	}

	public static GridLayoutBuilder builderEmpty() {
		return compact();
	}

	/** The margins and spacing of {@code new GridLayout()}. */
	public static GridLayoutBuilder createForDialog() {
		// Gives new GridLayout()'s values: 5-pixel margins and 5-pixel spacing.
		return new GridLayoutBuilder(GridLayoutFactory.swtDefaults());
	}

	/** JFace's fill defaults, finished with {@link Defaults#create()} or {@link Defaults#build()}. */
	public static Defaults fillDefaults() {
		return new Defaults(GridLayoutFactory.fillDefaults());
	}

	/** The defaults of {@code new GridLayout()}, finished with {@link Defaults#create()} or {@link Defaults#build()}. */
	public static Defaults swtDefaults() {
		return new Defaults(GridLayoutFactory.swtDefaults());
	}

	/** The builder that {@link #fillDefaults()} and {@link #swtDefaults()} return; it also ends with create(). */
	public static final class Defaults extends AbstractGridLayoutBuilder<Defaults> {

		private Defaults(GridLayoutFactory factory) {
			super(factory);
		}

		/**
		 * Same as build(): a new GridLayout from the current settings on every call.
		 */
		public org.eclipse.swt.layout.GridLayout create() {
			return build();
		}
	}
}
