package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;

/**
 * Builds {@link org.eclipse.swt.layout.GridData} on JFace's {@link GridDataFactory}. Every entry point except
 * {@link #swtDefaults()} starts from "fill" defaults: aligned FILL in both directions, no grab, no span, default
 * hints; {@link #swtDefaults()} starts from those of {@code new GridData()}.
 */
public final class GridDataBuilder extends AbstractGridDataBuilder<GridDataBuilder> {

	/**
	 * Private: builders are made only through the static entry points.
	 */
	private GridDataBuilder(GridDataFactory factory) {
		super(factory);
	}

	public static GridDataBuilder create() {
		// Each call starts a new factory, so two builders never share settings.
		return new GridDataBuilder(GridDataFactory.fillDefaults());
	}

	public static GridDataBuilder builder() {
		return create();
	}

	public static GridDataBuilder newBuilder() {
		return create();
	}

	public static GridDataBuilder newInstance() {
		return create();
	}

	public static GridDataBuilder gridData() {
		return create();
	}

	public static GridDataBuilder cell() {
		return create();
	}

	public static GridDataBuilder plain() {
		return create();
	}

	public static GridDataBuilder defaults() {
		return create();
	}

	public static GridDataBuilder createDefault() {
		return create();
	}

	public static GridDataBuilder newDefaultBuilder() {
		return create();
	}

	public static GridDataBuilder hintBuilder() {
		return create();
	}

	public static GridDataBuilder buttonBar() {
		return create();
	}

	public static GridDataBuilder fill() {
		return create();
	}

	public static GridDataBuilder createFill() {
		return create();
	}

	public static GridDataBuilder newFillBuilder() {
		return create();
	}

	/** Fills and grabs both directions. */
	public static GridDataBuilder fillBoth() {
		// Keeps the FILL alignment of the defaults and adds grab in both directions.
		return create().grab(true, true);
	}

	/** Fills and grabs horizontally, centred vertically. */
	public static GridDataBuilder fillHorizontal() {
		// Replaces the vertical FILL of the defaults with CENTER, so the control keeps its own
		// height.
		return create().align(SWT.FILL, SWT.CENTER).grab(true, false);
	}

	public static GridDataBuilder createHorizontal() {
		return fillHorizontal();
	}

	/** JFace's fill defaults, finished with {@link Defaults#create()} or {@link Defaults#build()}. */
	public static Defaults fillDefaults() {
		return new Defaults(GridDataFactory.fillDefaults());
	}

	/** The defaults of {@code new GridData()}, finished with {@link Defaults#create()} or {@link Defaults#build()}. */
	public static Defaults swtDefaults() {
		// GridData made this way equals new GridData(): aligned to the beginning horizontally,
		// centred vertically, no grab.
		return new Defaults(GridDataFactory.swtDefaults());
	}

	/** The builder that {@link #fillDefaults()} and {@link #swtDefaults()} return; it also ends with create(). */
	public static final class Defaults extends AbstractGridDataBuilder<Defaults> {

		private Defaults(GridDataFactory factory) {
			super(factory);
		}

		/**
		 * Same as build(): a new GridData from the current settings on every call.
		 */
		public org.eclipse.swt.layout.GridData create() {
			return build();
		}
	}
}
