/*
 * Abstract sidebar section composite. Its constructor builds the content area, then a header
 * holding a bordered title row with a label and a toolbar row, and finally calls the subclass
 * hooks buildContent and bindListeners. The hooks, and getTitle, run inside the superclass
 * constructor. Subclass field initialisers have therefore not run yet when they are called. The
 * detail area is created lazily inside the content area, so its place among that area's children
 * depends on when getDetailArea is first called.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AppWindow;
import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.gui.theming.Theme;

public abstract class SidebarSection extends Composite {

	// Subclasses must implement
	public abstract String getTitle();
	public abstract void buildContent();
	public abstract void bindListeners();

	private Composite contentArea;
	private Composite detailArea;
	protected AppWindow appWindow;

	/**
	 * Set and read only through setSizes and getSizes. It is null until setSizes is called.
	 */
	int sizes[];

	// Section header composite
	final Composite headerArea;
	final Composite titleArea;
	final Composite toolbarArea;
	final Label titleLabel;
	final ToolBar toolBar;

	protected StackLayout stackLayout;

	SidebarSection(Composite parent, int style, AppWindow inApp) {
		super(parent, style);
		this.appWindow = inApp;

		this.setLayout(GridLayoutBuilder.fillDefaults().spacing(5, 0).create());
		this.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

		// Set up components in top-to-bottom, left-to-right order
		contentArea = new Composite(this, SWT.NONE);
		contentArea.setLayout(GridLayoutBuilder.fillDefaults().spacing(5, 0).create());
		contentArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

		headerArea = new Composite(contentArea, SWT.NONE);
		headerArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
		headerArea.setLayout(GridLayoutBuilder.fillDefaults().create());

		titleArea = new Composite(headerArea, SWT.NONE);
		titleArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
		// On Linux the title row gets 8 pixels of vertical margin and 5 extra on the left;
		// elsewhere it gets 5 and 0.
		titleArea.setLayout(GridLayoutBuilder.fillDefaults()
			.margins(8, (PlatformUtils.isLinux() ? 8 : 5))
			.extendedMargins((PlatformUtils.isLinux() ? 5 : 0), 0, 5, 5)
			.create());

		titleArea.addPaintListener(e ->
			SwtUtils.paintSmoothBorder(e.gc, titleArea, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, true, false, false));

		this.titleLabel = new Label(titleArea, SWT.NONE);
		// getTitle is called during construction, before any subclass constructor body has run.
		this.titleLabel.setText(this.getTitle());
		this.titleLabel.setBackground(headerArea.getBackground());
		this.titleLabel.setLayoutData(
			GridDataBuilder.swtDefaults()
				.align(SWT.FILL, SWT.CENTER)
				.grab(true, false)
				.create()
		);

		toolbarArea = new Composite(headerArea, SWT.NONE);
		toolbarArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
		toolbarArea.setLayout(GridLayoutBuilder.fillDefaults()
			.spacing(8, 0)
			.extendedMargins(8, 0, 0, (PlatformUtils.isLinux() ? 2 : 5))
			.create());

		toolbarArea.addPaintListener(e ->
			SwtUtils.paintSmoothBorder(e.gc, toolbarArea, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false));

		// The cast assumes ToolBarFinder returns a ToolBar for this composite.
		toolBar = (ToolBar) ToolBarFinder.finder.find(toolbarArea);

		toolBar.setBackground(toolbarArea.getBackground());

		// The header is fully built before buildContent, so content added to the content area
		// lands below it. Listeners are bound only after the content exists.
		this.buildContent();

		this.bindListeners();
	}

	public Composite getDetailArea() {
		// Created on the first call and reused after that; it fills and grabs the remaining space
		// of the content area.
		if (detailArea == null) {
			detailArea = new Composite(contentArea, SWT.NONE);
			detailArea.setLayout(new FillLayout());
			detailArea.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
		}
		return detailArea;
	}

	// Accessors
	public Composite getContentArea() {
		return contentArea;
	}

	public Composite getTitleArea() {
		return titleArea;
	}

	public Composite getToolbarArea() {
		return toolbarArea;
	}

	public int[] getSizes() {
		return sizes;
	}

	public void setSizes(int[] inSizes) {
		sizes = inSizes;
	}

	int getHeaderHeight() {
		// Reads the header's current client area, so the value reflects the last layout.
		return headerArea.getClientArea().height;
	}

	public void applyToolBarMargin() {
		// Toolbar margin is 10 everywhere except Linux, where it is 6.
		SwtUtils.setToolBarMargin(toolBar, !PlatformUtils.isLinux() ? 10 : 6, false);
	}
}
