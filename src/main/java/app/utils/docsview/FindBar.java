package app.utils.docsview;

import java.util.function.ToIntBiFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.SearchBar;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The find bar above a result view: a text, a case switch and a count of the values found. Enter
 * in the text runs the search; closing the bar clears the marks.
 */
class FindBar extends Composite implements SearchBar {

	private final Text text;
	private final Button caseSensitive;
	private final Label result;
	private final ToIntBiFunction<String, Boolean> search;

	/**
	 * @param search marks the values containing the text (the flag: case-sensitively) and returns
	 *               how many it marked
	 */
	FindBar(Composite parent, ToIntBiFunction<String, Boolean> search) {
		super(parent, SWT.NONE);
		this.search = search;
		setLayout(GridLayoutBuilder.create().columns(5).margins(4, 2).build());
		new Label(this, SWT.NONE).setText("Find:");
		text = new Text(this, SWT.BORDER | SWT.SEARCH);
		text.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		// Only Enter (the default selection) runs the search; typing alone marks nothing.
		text.addListener(SWT.DefaultSelection, e -> run());
		caseSensitive = new Button(this, SWT.CHECK);
		caseSensitive.setText("Case sensitive");
		result = new Label(this, SWT.NONE);
		result.setLayoutData(GridDataBuilder.create().hint(120, SWT.DEFAULT).build());
		Button close = new Button(this, SWT.PUSH);
		close.setText("Close");
		close.addListener(SWT.Selection, e -> hide());
	}

	/** Runs the search for the text now in the bar; returns how many values it marked. */
	int run() {
		int found = search.applyAsInt(text.getText(), caseSensitive.getSelection());
		// The search still runs for an empty text, but no count is shown, so hiding the bar also
		// blanks the label.
		result.setText(text.getText().isEmpty() ? "" : found + " found");
		layout();
		return found;
	}

	void setSearchText(String value) {
		text.setText(value);
	}

	/**
	 * Both flags are ignored, since the bar has no replace field.
	 */
	@Override
	public void show(boolean searchOnly, boolean focusReplace) {
		setExcluded(false);
		text.setFocus();
		text.selectAll();
	}

	@Override
	public boolean isReplaceShown() {
		return false;
	}

	void hide() {
		text.setText("");
		// Searching for the empty text clears the marks before the bar is excluded.
		run();
		setExcluded(true);
	}

	private void setExcluded(boolean excluded) {
		((GridData) getLayoutData()).exclude = excluded;
		setVisible(!excluded);
		getParent().layout(true, true);
	}
}
