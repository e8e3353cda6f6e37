package t3.eldanex.gui.chatGPT.context;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import eldanex.gui.chatGPT.AiHelperUtils;
import t3.utils.gui.PlaceholderText;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Input of the global AI Helper: a multi-line prompt field above a row with the review-prompt item
 * and one button that sends the prompt, or stops the answer while one is being generated.
 * Enter sends, Shift+Enter starts a new line; keys first go through the key filter, which the
 * mention popup uses.
 */
public class ChatInputPanel extends Composite {

	private static final String PLACEHOLDER = "Chat with Global AI Helper in natural language. Type @ to add context (Press Enter to send)";

	final PromptModel model;
	final Runnable onCancel;
	/** Set by the owner of the conversation; sends the current text. */
	Runnable onSubmit = () -> {
	};
	/** Whether an answer is being generated; the button then stops it instead of sending. */
	boolean busy;

	private final PlaceholderText promptText;
	private final ToolItem reviewItem;
	private final Button sendButton;
	private Predicate<KeyEvent> keyFilter;
	private Runnable textAction;

	public ChatInputPanel(Composite parent, PromptModel model, String label) {
		super(parent, SWT.NONE);
		this.model = model;
		// The cancel callback is read once here and kept.
		this.onCancel = model.onCancel();
		// The layout and field factories run from the constructor, so overrides must not read
		// fields of a subclass.
		setLayout(createOuterLayout());
		promptText = new PlaceholderText(this, PLACEHOLDER, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		promptText.setLayoutData(createPromptTextData());
		promptText.addTextChangeListener(this::onTextChanged);
		// Key presses go through onKeyPressed, which may cancel the key by setting doit to false.
		promptText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Caret moves change which mention the caret is on.
				if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.HOME
						|| e.keyCode == SWT.END) {
					runTextAction();
				}
			}
		});
		// A click can put the caret on another mention, so the text action runs again.
		promptText.getTextControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				runTextAction();
			}
		});

		Composite buttonRow = new Composite(this, SWT.NONE);
		buttonRow.setLayout(createButtonRowLayout());
		buttonRow.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		// The finder's result is cast; anything other than a ToolBar throws here.
		ToolBar bar = (ToolBar) ToolBarFinder.DEFAULT.createToolBar(buttonRow);
		bar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
		reviewItem = new ToolItem(bar, SWT.PUSH);
		reviewItem.setImage(IconRegistry.getImage(IconKey.AiHelperChangePromptData));
		reviewItem.setText(label);
		reviewItem.addSelectionListener(new SelectionRunAdapter(this, model.onReview()));

		sendButton = new Button(buttonRow, SWT.PUSH);
		// The cell takes the spare width and END places the button at its right edge.
		sendButton.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.END, SWT.CENTER).build());
		sendButton.setText("Send");
		sendButton.addSelectionListener(new SelectionActionAdapter(this));
	}

	protected GridLayout createOuterLayout() {
		return GridLayoutBuilder.create().columns(1).build();
	}

	protected GridLayout createButtonRowLayout() {
		return GridLayoutBuilder.create().columns(2).build();
	}

	protected GridData createPromptTextData() {
		return GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build();
	}

	/** Whether a prompt may be sent now; subclasses ask the conversation. */
	public boolean isSendAllowed() {
		return true;
	}

	/**
	 * Controls are refreshed before the change callback runs, and the text action runs last.
	 */
	private void onTextChanged() {
		refreshControls();
		model.onChange().run();
		runTextAction();
	}

	private void runTextAction() {
		if (textAction != null) {
			textAction.run();
		}
	}

	private void onKeyPressed(KeyEvent e) {
		// A key the filter handles is cancelled and skips the Enter handling below.
		if (keyFilter != null && keyFilter.test(e)) {
			e.doit = false;
			return;
		}
		boolean enter = e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.LF;
		// Shift+Enter is left to the field, which inserts the line break.
		if (!enter || (e.stateMask & SWT.SHIFT) != 0) {
			return;
		}
		// Enter never adds a line break; it sends when sending is possible.
		e.doit = false;
		// While busy, Enter does nothing. Otherwise it sends only when the button is enabled,
		// which needs non-blank text and isSendAllowed().
		if (!busy && !SwtUtils.isDisposed(sendButton) && sendButton.isEnabled()) {
			onSubmit.run();
		}
	}

	/** Keys are offered to the filter first; a key it handles is not typed. */
	public void setKeyFilter(Predicate<KeyEvent> filter) {
		this.keyFilter = filter;
	}

	/** Runs after every edit of the text and every caret move. */
	public void applyAction(Runnable action) {
		this.textAction = action;
	}

	public Text getTextWidget() {
		return promptText.getTextControl();
	}

	public void execute(EditorReplaceCommand command) {
		if (SwtUtils.isDisposed(getTextWidget())) {
			return;
		}
		command.applyTo(getTextWidget());
		// Runs the same refresh, change and text-action steps as a typed edit.
		onTextChanged();
	}

	/** The raw text of the field, "" when it is empty. */
	public String getText() {
		return promptText.getTextValue().orElse("");
	}

	public String getTextOrEmpty() {
		return getText();
	}

	public void setRawText(String text) {
		// Both null and "" clear the field and bring back the placeholder.
		if (StringUtils.isEmpty(text)) {
			promptText.clear();
			promptText.restorePlaceholder();
		} else {
			promptText.setText(text);
			// Puts the caret after the last character.
			getTextWidget().setSelection(text.length());
		}
		refreshControls();
	}

	public void resetDraft() {
		setRawText("");
	}

	/** Label of the review item. */
	public void setPromptText(String label) {
		if (!SwtUtils.isDisposed(reviewItem)) {
			reviewItem.setText(label);
		}
		// The placeholder returns only when the field is empty, so a draft is kept.
		if (getText().isEmpty()) {
			promptText.restorePlaceholder();
		}
	}

	public void focusInput() {
		if (!SwtUtils.isDisposed(promptText)) {
			promptText.setFocus();
		}
	}

	public boolean isBusy() {
		return busy;
	}

	/** An answer is being generated: the button stops it. */
	public void markBusy() {
		busy = true;
		refreshControls();
	}

	public void onStreamStop() {
		busy = false;
		refreshControls();
	}

	public void refresh() {
		refreshControls();
		layout(true, true);
	}

	public void refreshControls() {
		// If any part is disposed, nothing is touched.
		if (SwtUtils.anyDisposed(promptText, sendButton, reviewItem)) {
			return;
		}
		promptText.setEnabled(AiHelperUtils.isAiAvailable());
		sendButton.setText(busy ? "Stop" : "Send");
		// Whitespace-only text cannot be sent.
		boolean canSend = StringUtils.isNotBlank(getText()) && isSendAllowed();
		// While busy the button stays enabled so the answer can be stopped.
		sendButton.setEnabled(busy || canSend);
		// The review item needs no text, but it is off while busy.
		reviewItem.setEnabled(!busy && isSendAllowed());
		// The row is laid out again because "Stop" and "Send" can differ in width.
		sendButton.getParent().layout(true);
	}

	public void disablePrompt() {
		promptText.setEnabled(false);
	}

	public void enablePrompt() {
		promptText.setEnabled(true);
	}

	public void disableSend() {
		sendButton.setEnabled(false);
	}

	public void enableSend() {
		// Unlike enablePrompt, this enables the button only when the current text and send state
		// allow it.
		refreshControls();
	}

	/** The height of this panel when its field shows the given number of lines. */
	public int computePreferredHeight(LineSpan span) {
		int lineHeight = getTextWidget().getLineHeight();
		GridData layoutData = (GridData) promptText.getLayoutData();
		int previousHint = layoutData.heightHint;
		// Example: a line height of 17 and 3 lines give a height hint of 51.
		layoutData.heightHint = lineHeight * span.lines();
		// true flushes cached sizes, so the temporary hint is used for the measurement.
		Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// The old hint is restored, so measuring leaves the panel's layout unchanged.
		layoutData.heightHint = previousHint;
		return SwtUtils.adjustHeight(size.y);
	}
}
