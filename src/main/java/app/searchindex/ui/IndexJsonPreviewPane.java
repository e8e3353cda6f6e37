/*
 * Splits a horizontal sash between a scrollable IndexEditor built from the given JSON and a
 * preview panel showing the JSON that IndexJsonFormatter produces from that editor. Each editor
 * change runs onTextChanged at once, while preview updates are coalesced into one pending
 * asyncExec that reads the editor's latest state when it runs.
 */
package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Shared search index pane and resulting JSON preview.
 */
final class IndexJsonPreviewPane extends Composite {

	/**
	 * Relative sash weights: the editor gets 58 parts and the preview 42.
	 */
	private static final int[] SPLIT_WEIGHTS = { 58, 42 };

	private static final String COPY_LABEL = "Copy";
	private static final String EDIT_JSON_LABEL = "Edit JSON";

	private final IndexJsonFormatter jsonFormatter = new IndexJsonFormatter();
	private final IndexEditor indexPane;
	private final JsonEditorPanel previewEditor;

	/**
	 * No-op defaults let owners register callbacks after construction without null checks.
	 */
	private Runnable onTextChanged = () -> {};
	private Runnable onEditJson = () -> {};
	/**
	 * True while a preview refresh is queued but has not yet run.
	 */
	private boolean refreshing;

	IndexJsonPreviewPane(Composite parent, String json)
	{
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().build());

		SashForm splitter = new SashForm(this, SWT.HORIZONTAL);
		splitter.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		indexPane = createIndexPane(splitter, json);
		previewEditor = new JsonEditorPanel(splitter, IndexTabSection.INDEX_JSON_PREVIEW, COPY_LABEL);
		// A lambda rather than a method reference, so a callback set later through setOnEditJson
		// is still the one invoked.
		previewEditor.addButton(EDIT_JSON_LABEL, () -> onEditJson.run());
		splitter.setWeights(SPLIT_WEIGHTS);

		// The preview is filled before the change hook is installed, so building the pane does not
		// fire onTextChanged.
		previewEditor.setText(currentJson());
		indexPane.setOnChange(this::onIndexChanged);
	}

	IndexEditor getIndexPane()
	{
		return indexPane;
	}

	String currentJson()
	{
		return jsonFormatter.toJson(indexPane);
	}

	void setOnTextChanged(Runnable onTextChanged)
	{
		this.onTextChanged = onTextChanged;
	}

	void setOnEditJson(Runnable onEditJson)
	{
		this.onEditJson = onEditJson;
	}

	private static IndexEditor createIndexPane(Composite parent, String json)
	{
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.create().build());

		ScrolledComposite scrolled = LayoutHelpers.createScrollable(panel);
		scrolled.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		IndexEditor content = new IndexEditor(scrolled, json);
		scrolled.setContent(content);
		return content;
	}

	private void onIndexChanged()
	{
		onTextChanged.run();
		scheduleRefresh();
	}

	private void scheduleRefresh()
	{
		// Further changes while a refresh is queued need no second task, because the queued one
		// calls currentJson when it runs and sees every edit made so far.
		if (refreshing) {
			return;
		}
		refreshing = true;
		SwtUtils.asyncExec(previewEditor, (Runnable) () -> {
			// Cleared before rendering, so an edit made after this point queues a fresh refresh.
			refreshing = false;
			// The pane may have been disposed between queuing and running.
			if (!SwtUtils.isDisposed(indexPane)) {
				previewEditor.setText(currentJson());
			}
		});
	}

}
