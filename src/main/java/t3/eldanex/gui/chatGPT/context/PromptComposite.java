package t3.eldanex.gui.chatGPT.context;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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
 * Prompt panel: a multi-line prompt field above a row holding the change-prompt tool item and the
 * Send button.
 */
public class PromptComposite extends Composite {

	final Runnable onSubmit;
	private final Runnable onPromptChanged;
	private PlaceholderText promptText;
	private ToolItem changePromptItem;
	private Button sendButton = null;
	private final String changePromptLabel;

/**
 * Uses the default label for the change-prompt item.
 */
public PromptComposite(Composite parent, Runnable onSubmit, Runnable onPromptChanged, Runnable onChangePrompt) {
	this(parent, onSubmit, onPromptChanged, onChangePrompt, "Review and change prompt data");
}

public PromptComposite(Composite parent, Runnable onSubmit, Runnable onPromptChanged, Runnable onChangePrompt,
		String changePromptLabel) {
	super(parent, SWT.NONE);
	this.onSubmit = onSubmit;
	this.onPromptChanged = onPromptChanged;
	this.changePromptLabel = changePromptLabel;
	// The layout and field factories run from the constructor, so overrides must not depend on
	// subclass fields, which are still unset at this point.
	setLayout(createOuterLayout());
	createPromptText(this);
	Composite buttonRow = new Composite(this, SWT.NONE);
	buttonRow.setLayout(createButtonRowLayout());
	buttonRow.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
	createChangePromptItem(buttonRow, onChangePrompt);
	createSendButton(buttonRow);
	// Runs last because it reads the prompt text and both buttons, which must already exist.
	initialize();
}

protected GridLayout createOuterLayout() {
	return GridLayoutBuilder.newInstance().columns(1).build();
}

protected GridLayout createButtonRowLayout() {
	return GridLayoutBuilder.create().columns(2).build();
}

protected GridData createPromptTextData() {
	return GridDataBuilder.newInstance().align(SWT.FILL, SWT.FILL).grab(true, true).build();
}

public void updatePlaceholder(boolean isGlobalMode) {
	if (SwtUtils.isDisposed(this.promptText)) {
		return;
	}
	if (isGlobalMode) {
		this.promptText.setPlaceholder("Chat with Global AI Helper in natural language (Press Enter to send)");
	} else {
		this.promptText.setPlaceholder("Write your query in natural language (Press Enter to send)");
	}
	// Brings the placeholder back only when the field has no text, so typed text is kept when the
	// mode changes.
	if (!this.promptText.getTextValue().isPresent() || this.promptText.getTextValue().get().isEmpty()) {
		this.promptText.restorePlaceholder();
	}
	updateButtons();
}

private void createPromptText(Composite parent) {
	promptText = new PlaceholderText(parent, "Write your query in natural language (Press Enter to send)",
			SWT.MULTI | SWT.WRAP | SWT.BORDER);
	promptText.setLayoutData(createPromptTextData());
	// Every edit recomputes the button state before notifying the owner.
	promptText.addTextChangeListener(() -> {
		updateButtons();
		this.onPromptChanged.run();
	});
	promptText.addKeyListener(new KeyPressHandler(this));
}

private void createChangePromptItem(Composite composite, Runnable onChangePrompt) {
	ToolBar bar = (ToolBar) ToolBarFinder.DEFAULT.createToolBar(composite);
	bar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
	this.changePromptItem = new ToolItem(bar, SWT.PUSH);
	this.changePromptItem.setImage(IconRegistry.getImage(IconKey.AiHelperChangePromptData));
	this.changePromptItem.addSelectionListener(new RunnableSelectionListener(this, onChangePrompt));
	this.changePromptItem.setEnabled(true);
	this.changePromptItem.setText(this.changePromptLabel);
}

private void createSendButton(Composite composite) {
	sendButton = new Button(composite, SWT.NONE);
	sendButton.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.END, SWT.CENTER).build());
	sendButton.addSelectionListener(new RunSelectionAdapter(this));
	sendButton.setEnabled(true);
	sendButton.setText("Send");
}

// Enter sends the prompt, Ctrl/Cmd+Enter inserts a line break
final void onKeyPressed(KeyEvent event) {
	if (SwtUtils.isDisposed(this.sendButton)) {
		return;
	}
	if (!this.sendButton.isEnabled()) {
		return;
	}
	if (!isEnterKey(event)) {
		return;
	}
	if (isCtrlOrCommandDown(event)) {
		insertNewline(event);
	} else if (isWithoutShift(event)) {
		this.onSubmit.run();
		// Stops the Enter key from also adding a line break to the sent text.
		event.doit = false;
	}
}

private boolean isEnterKey(KeyEvent event) {
	return event.keyCode == SWT.CR || event.keyCode == SWT.LF;
}

private boolean isCtrlOrCommandDown(KeyEvent event) {
	return (event.stateMask & SWT.CONTROL) != 0 || (event.stateMask & SWT.COMMAND) != 0;
}

private boolean isWithoutShift(KeyEvent event) {
	return (event.stateMask & SWT.SHIFT) == 0;
}

private void insertNewline(KeyEvent event) {
	this.promptText.getTextControl().insert("\n");
	event.doit = false;
}

public void reset() {
	setSendEnabled(false);
	setTextEnabled(false);
}

/**
 * Text stays disabled while AI is unavailable; a blank prompt loses focus so its placeholder can
 * show.
 */
public void refreshState(boolean defocusTextIfEmpty) {
	boolean aiEnabled = AiHelperUtils.isAiAvailable();
	if (defocusTextIfEmpty) {
		focusPromptText();
	}
	setTextEnabled(aiEnabled);
	if (StringUtils.isBlank(getTrimmedText())) {
		clearFocus();
	}
	updateButtons();
}

public void updateButtons() {
	if (SwtUtils.anyDisposed(this.sendButton, this.changePromptItem)) {
		return;
	}
	// Both controls follow the same rule: the text must be non-blank and sending must be allowed.
	boolean enableSendButton = StringUtils.isNotBlank(getTrimmedText()) && isSendAllowed();
	this.sendButton.setEnabled(enableSendButton);
	this.changePromptItem.setEnabled(enableSendButton);
}

/**
 * Always false here, so Send stays disabled unless a subclass overrides this.
 */
public boolean isSendAllowed() {
	return false;
}

public void setChangeEnabled(boolean enable) {
	this.changePromptItem.setEnabled(enable);
}

public void setSendEnabled(boolean enable) {
	this.sendButton.setEnabled(enable);
}

/**
 * Returns "" for absent or blank text and never null.
 */
public String getTrimmedText() {
	Optional<String> rawText = promptText.getTextValue();
	String trimmedText = "";
	if(rawText.isPresent() && StringUtils.isNotBlank(rawText.get())) {
		trimmedText = rawText.get();
	}
	return trimmedText.trim();
}

public String getRawText() {
	return promptText.getTextValue().isPresent()? 
    		promptText.getTextValue().get() :
    		"";		
}

public void setPromptText(String text) {
	promptText.setText(text);
}

public void clearFocus() {
	if(!SwtUtils.isDisposed(promptText)) {
		if(null != promptText.getDisplay()) {
			Control focusLostControl = promptText.getDisplay().getFocusControl();
			if(focusLostControl != null && focusLostControl == promptText) {
				promptText.restorePlaceholder();
			}
		}
	}
	// Runs even when the field is disposed, so changePromptItem must still be alive here.
	this.changePromptItem.setEnabled(false);
}

public void focusPromptText() {
	promptText.setFocus();
}

public void setTextEnabled(boolean enable) {
	promptText.setEnabled(enable);
}

public int getLineHeight() {
	return this.promptText.getTextControl().getLineHeight();
}

/**
 * Sets the height hint only for the measurement and then restores it, so the live layout is
 * unchanged. For example, a line height of 16 and 3 lines gives a hint of 48.
 */
public int computeHeightForLines(int lines) {
	int requiredContentHeight = getLineHeight() * lines;
    GridData layoutData = (GridData) promptText.getLayoutData();
    int previousHint = layoutData.heightHint;
    layoutData.heightHint = requiredContentHeight;
    Point computedSize = computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    layoutData.heightHint = previousHint;
    return SwtUtils.adjustHeight(computedSize.y);
}

public void initialize() {
	refreshState(false);
}
}
