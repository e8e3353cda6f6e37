/*
 * Builds a dialog that lists each source of a prompt-data model as a collapsible panel inside a
 * vertically scrolling area. Each panel's body hosts a GlobalAiHelpPanel for choosing that
 * source's fields, and only the first body starts expanded. showOnlySection hides every body
 * except one and swaps the toggle icons. refreshLayout then recomputes the scroll size and scrolls
 * the open body into view. Each header label shows the source's connection, database and
 * collection, shortened with ellipses to fit the header width on every resize, while the tooltip
 * keeps the full text.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.chatGPT.model.PromptDataInfo;
import app.utils.PlatformUtils;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ToolBarFinder;

public class EditSourceFieldsDialog extends AutoSizedDialog {

	private static final String SEPARATOR = " > ";

	/**
	 * One panel per source, appended in model order by buildSourceRows.
	 */
	private List<GlobalAiHelpPanel> sourceGroups = new ArrayList<>();
	final Consumer<PromptDataInfo> onApply;
	final PromptDataInfo model;

	private ScrolledComposite scrollArea;
	private Composite contentArea;

	/**
	 * Maps each source body to its header toggle so icons can follow visibility. As a HashMap, its
	 * iteration order does not follow source order.
	 */
	private final Map<Composite, ToolItem> toggleItems = new HashMap<>();


	protected EditSourceFieldsDialog(Shell parentShell, PromptDataInfo model,
									 Consumer<PromptDataInfo> onApply) {
		super(parentShell);
		this.model   = model;
		this.onApply = onApply;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("AI Helper Edit Source Fields");

		var composite = (Composite) super.createDialogArea(parent);
		// Prefers a dialog area of 436 by 417 pixels while letting it grow with the shell.
		composite.setLayoutData(GridDataBuilder.builder().grab(true, true)
				.hint(436, 417).build());

		var description = new Label(composite, SWT.WRAP);
		description.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, false).span(2, 1).build());
		description.setText("Select the specific fields to incorporate into your prompt. The AI helper will generate queries based on the fields you choose.");

		buildSourceSection(composite);

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		layoutButtonBar(parent);
		// if WINDOWS reverse the order of the close button and the OK button
		if (PlatformUtils.isWindows()) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		} else {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		}
	}

	/**
	 * Builds the "Source data" heading row with the review link above the scroll area. The rows
	 * must exist before updateScrollContent, so that the computed content size includes them.
	 */
	private void buildSourceSection(Composite parent) {
		var section = new Composite(parent, SWT.NONE);
		section.setLayout(GridLayoutBuilder.builder().build());
		section.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

		var buttons = new Composite(section, SWT.NONE);
		buttons.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		buttons.setLayout(GridLayoutBuilder.builder().numColumns(2).build());

		var title = new Label(buttons, SWT.NONE);
		title.setText("Source data");
		title.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).build());
		title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		var reviewPrompt = new Link(buttons, SWT.NONE);
		reviewPrompt.setLayoutData(GridDataBuilder.builder().grab(true, false).align(SWT.END, SWT.FILL).build());
		reviewPrompt.setText("<a>Review prompt data</a>");
		reviewPrompt.addSelectionListener(new ItemActivateListener(this));

		// Vertical scrolling only; updateScrollContent later stretches the content to the area's
		// width.
		scrollArea = new ScrolledComposite(section, SWT.V_SCROLL);
		scrollArea.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.BEGINNING).grab(true, true).build());

		contentArea = new Composite(scrollArea, SWT.NONE);
		contentArea.setLayout(GridLayoutBuilder.builder().spacing(0, 0).marginHeight(0, 0).margins(0, 0, 0, 0).build());
		contentArea.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());

		buildSourceRows(contentArea);

		updateScrollContent();
		section.layout(true, true);
	}

	/**
	 * For each source, builds a bordered header holding a bold label and a toggle, and a bordered
	 * body holding that source's panel.
	 */
	private void buildSourceRows(Composite parent) {
		for (int i = 0; i < model.getSources().size(); i++) {
			boolean firstPanel = i == 0;

			var panel = new Composite(parent, SWT.NONE);
			panel.setLayout(GridLayoutBuilder.builder().margins(0, 0, 0, 0).spacing(0, 0).marginHeight(0, 0).build());
			panel.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());

			var header = new Composite(panel, SWT.BORDER);
			header.setLayout(GridLayoutBuilder.builder().marginHeight(5, 5).numColumns(2).build());
			header.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

			var labelHeader = new Label(header, SWT.NONE);
			labelHeader.setLayoutData(GridDataBuilder.builder()
					.align(SWT.BEGINNING, SWT.CENTER).grab(true, false)
					.build());
			labelHeader.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

			int idx = i;
			// The label is filled only when the header is resized, since fitting needs the
			// header's real width. idx copies the loop index because the lambda needs an
			// effectively final value.
			header.addListener(SWT.Resize, event -> updateSourceLabel(idx, labelHeader));

			ToolBar toolBar = (ToolBar) ToolBarFinder.finder.find(header);
			var toggleItem  = new ToolItem(toolBar, SWT.PUSH);
			toggleItem.setImage(IconRegistry.getImage(
					firstPanel ? IconKey.ExpandDown : IconKey.ExpandRight));

			var body = new Composite(panel, SWT.BORDER);
			body.setLayout(GridLayoutBuilder.builder().marginHeight(5, 5).build());
			body.setLayoutData(GridDataBuilder.builder().grab(true, false).span(2, 1).build());
			body.setVisible(firstPanel);
			// Hidden bodies are also excluded from the grid layout, so they take no space instead
			// of leaving a blank gap.
			if (!firstPanel) {
				((GridData) body.getLayoutData()).exclude = true;
			}

			toggleItems.put(body, toggleItem);

			var source = model.getSources().get(i);
			sourceGroups.add(new GlobalAiHelpPanel(body, source));

			toggleItem.addSelectionListener(new ContainerRefreshListener(this, body));
		}
	}

	/**
	 * Text is "Source n: " (index 0 gives "Source 1: ") followed by connection, database and
	 * collection joined by " > ", with null parts shown empty. Parts may be truncated to fit; the
	 * tooltip keeps them whole.
	 */
	private void updateSourceLabel(int idx, Label labelHeader) {
		var src        = model.getSources().get(idx).getContext();
		var baseText   = String.format("Source %d: ", idx + 1);
		String[] parts = {orEmpty(src.getConnectionName()), orEmpty(src.getDatabaseName()), orEmpty(src.getCollectionName())};
		String[] adjustedParts = fitToLabel(labelHeader, parts, baseText);

		labelHeader.setText(baseText + String.join(SEPARATOR, adjustedParts));
		labelHeader.setToolTipText(baseText + String.join(SEPARATOR, parts));
		labelHeader.getParent().layout(true, true);
	}

	/**
	 * Compares bodies by reference. Only the matching body is shown and kept in layout, with a
	 * down icon; every other body is hidden, excluded and given a right icon. A body not in the
	 * map collapses all of them.
	 */
	final void showOnlySection(Composite visibleBody) {
		toggleItems.forEach((body, toggle) -> {
			boolean visible = (body == visibleBody);
			body.setVisible(visible);
			((GridData) body.getLayoutData()).exclude = !visible;
			toggle.setImage(IconRegistry.getImage(visible ? IconKey.ExpandDown : IconKey.ExpandRight));
		});
	}

	/**
	 * Meant to follow showOnlySection: it resizes the scroll content for the new heights and
	 * re-lays out the panel that owns the body.
	 */
	final void refreshLayout(Composite visibleBody) {
		updateScrollContent();
		visibleBody.getParent().layout(true, true);
	}

	/**
	 * The minimum size is the content's natural size, so the vertical bar appears only when the
	 * panels are taller than the area. Afterwards the scroll position is moved to the visible
	 * body.
	 */
	private void updateScrollContent() {
		scrollArea.setContent(contentArea);
		scrollArea.setExpandHorizontal(true);
		scrollArea.setExpandVertical(true);
		scrollArea.setMinSize(contentArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrollArea.layout(true, true);
		scrollToVisibleSection();
	}

	/**
	 * Scrolls to the first visible body the map yields, or back to the top when every body is
	 * collapsed.
	 */
	private void scrollToVisibleSection() {
		toggleItems.keySet().stream()
				.filter(Control::isVisible)
				.findFirst()
				.ifPresentOrElse(
						this::scrollTo,
						() -> scrollArea.setOrigin(0, 0)
				);
	}

	/**
	 * The origin is the control's offset from the content's top-left corner, with 40 pixels kept
	 * above it and clamped at 0. A body 100 pixels down gives y 60; one 30 pixels down gives 0.
	 */
	private void scrollTo(Control control) {
		Point ctrlDisplay   = control.toDisplay(0, 0);
		Point scrollDisplay = contentArea.toDisplay(0, 0);
		int dx              = ctrlDisplay.x - scrollDisplay.x;
		int dy              = Math.max(0, ctrlDisplay.y - scrollDisplay.y - 40);
		scrollArea.setOrigin(dx, dy);
	}

	/**
	 * Width for the three parts is the header width minus a 40-pixel allowance, the prefix and two
	 * separators; e.g. 400 - 40 - 60 - 2*15 = 270. The GC is disposed after measuring because it
	 * holds a native graphics resource.
	 */
	private String[] fitToLabel(Label label, String[] elements, String baseText) {
		var gc = new GC(label);
		gc.setFont(label.getFont());

		int availableWidth =
				label.getParent().getSize().x
						- 40
						- gc.stringExtent(baseText).x
						- 2 * gc.stringExtent(SEPARATOR).x;

		int[] naturalWidths = measureWidths(gc, elements);
		String[] result     = allocateWidths(gc, elements, naturalWidths, availableWidth);

		gc.dispose();
		return result;
	}

	private String orEmpty(String s) {
		return s != null ? s : "";
	}

	private int[] measureWidths(GC gc, String[] elements) {
		int[] widths = new int[elements.length];
		for (int i = 0; i < elements.length; i++) {
			widths[i] = gc.stringExtent(elements[i]).x;
		}
		return widths;
	}

	/**
	 * Parts that fit, taken left to right, are kept whole; the rest share what is left in
	 * proportion to their natural widths. With 270 available and widths 100, 200 and 80: 100 fits
	 * (170 left), 200 does not, 80 fits (90 left), so the 200-wide part gets all 90.
	 */
	private String[] allocateWidths(GC gc, String[] elements, int[] widths, int available) {
		String[] result  = new String[elements.length];
		List<Integer> lg = new ArrayList<>();

		int remaining = available;

		for (int i = 0; i < elements.length; i++) {
			if (widths[i] <= remaining) {
				result[i] = elements[i];
				remaining -= widths[i];
			} else {
				lg.add(i);
			}
		}

		int totalWide = lg.stream().mapToInt(i -> widths[i]).sum();
		int widthPerWide = remaining;

		for (int i : lg) {
			int allocated = (int) (widthPerWide * ((double) widths[i] / totalWide));
			result[i]     = truncateText(gc, elements[i], allocated);
		}

		return result;
	}

	/**
	 * Returns the text unchanged if it fits. Otherwise it searches downward from the full length
	 * for the longest prefix that fits with "..." appended. If even the bare ellipsis is too wide,
	 * for example with a negative width, "..." is still returned.
	 */
	private String truncateText(GC gc, String text, int maxWidth) {
		if (gc.stringExtent(text).x <= maxWidth) return text;

		String ellipsis  = "...";
		int ellipsisWidth = gc.stringExtent(ellipsis).x;

		for (int length = text.length(); length >= 0; length--) {
			String truncated = text.substring(0, length);
			if (gc.stringExtent(truncated).x + ellipsisWidth <= maxWidth) {
				return truncated + ellipsis;
			}
		}
		return ellipsis;
	}
}
