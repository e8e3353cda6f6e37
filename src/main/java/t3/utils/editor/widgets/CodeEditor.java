package t3.utils.editor.widgets;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.jface.resource.JFaceResources;

import t3.utils.editor.EditorLanguage;
import t3.utils.json.text.writer.JsonTextWriter;

/**
 * A text editor for code: a source viewer in the text font with the language's strings, numbers,
 * keywords and comments highlighted, undo, and line numbers when {@link #LINE_NUMBERS} is among
 * the flags (other flag bits are accepted and not used).
 */
public class CodeEditor extends Composite {

	/** Shows a ruler with line numbers on the left. */
	public static final int LINE_NUMBERS = 1;

	private final SourceViewer viewer;
	private final EditorLanguage language;
	private final List<ModifyListener> modifyListeners = new ArrayList<>();
	/**
	 * Cleared by setText(text, false) only while the document is being replaced, so listeners do
	 * not hear of that change.
	 */
	private boolean notifying = true;

	public CodeEditor(Composite parent, int style, EditorLanguage language, int flags) {
		// Only the border bit of the style reaches the composite; every other style bit is
		// dropped.
		super(parent, style & SWT.BORDER);
		this.language = language;
		setLayout(new FillLayout());
		CompositeRuler ruler = null;
		if ((flags & LINE_NUMBERS) != 0) {
			ruler = new CompositeRuler();
			ruler.addDecorator(0, new LineNumberRulerColumn());
		}
		// A null ruler means the viewer shows no line numbers.
		viewer = new SourceViewer(this, ruler, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// The configuration is applied before the document is set, so the highlighting rules are
		// in place when the text arrives.
		viewer.configure(new Configuration());
		viewer.setDocument(new org.eclipse.jface.text.Document());
		Font font = JFaceResources.getTextFont();
		viewer.getTextWidget().setFont(font);
		viewer.getTextWidget().addModifyListener(event -> {
			if (notifying) {
				// The listeners are copied first, so a listener may add or remove listeners while
				// being notified. List.copyOf throws on a null element, so a null listener breaks
				// every notification.
				for (ModifyListener listener : List.copyOf(modifyListeners)) {
					listener.modifyText(event);
				}
			}
		});
	}

	/** The viewer showing the text. */
	public SourceViewer getTextArea() {
		return viewer;
	}

	public StyledText getTextWidget() {
		return viewer.getTextWidget();
	}

	public EditorLanguage getLanguage() {
		return language;
	}

	public String getText() {
		return viewer.getDocument().get();
	}

	/** Replaces the text, telling the modify listeners. */
	public void setText(String text) {
		setText(text, true);
	}

	/** Replaces the text; the modify listeners hear of it only when {@code notify} is set. */
	public void setText(String text, boolean notify) {
		// The previous state is restored rather than true. A nested call keeps its caller's
		// choice, and the finally block restores it even if set throws.
		boolean previous = notifying;
		notifying = notify;
		try {
			// A null text clears the editor.
			viewer.getDocument().set(text == null ? "" : text);
		} finally {
			notifying = previous;
		}
	}

	public void setWritable(boolean writable) {
		viewer.setEditable(writable);
	}

	public boolean isWritable() {
		return viewer.isEditable();
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	public void addTextModifyListener(ModifyListener listener) {
		addModifyListener(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}

	/** Runs the given action whenever the caret moves. */
	public void addCaretMoveListener(Runnable listener) {
		viewer.getTextWidget().addCaretListener(event -> listener.run());
	}

	/** The line of the caret, from 1. */
	public int getCaretLine() {
		StyledText text = viewer.getTextWidget();
		// StyledText counts lines from 0.
		return text.getLineAtOffset(text.getCaretOffset()) + 1;
	}

	/** The column of the caret, from 1. */
	public int getCaretColumn() {
		StyledText text = viewer.getTextWidget();
		int offset = text.getCaretOffset();
		// Offset minus line start, counted from 1: offset 12 on a line starting at 10 gives column
		// 3. A tab counts as one column.
		return offset - text.getOffsetAtLine(text.getLineAtOffset(offset)) + 1;
	}

	public int getLineCount() {
		return viewer.getTextWidget().getLineCount();
	}

	/** The selected text, or an empty text. */
	public String getSelectedText() {
		return ((ITextSelection) viewer.getSelection()).getText();
	}

	/** Puts the text at the caret, replacing the selection. */
	public void insertText(String text) {
		viewer.getTextWidget().insert(text);
		viewer.getTextWidget().setCaretOffset(viewer.getTextWidget().getCaretOffset() + text.length());
	}

	/**
	 * Lays JSON text out again, indented; text that is not a JSON object or array stays as it is.
	 * Shell text is not changed.
	 */
	public void formatContent() {
		if (language != EditorLanguage.JAVA_JSON) {
			return;
		}
		// Leading blanks are stripped so the first character decides between array and object.
		String text = getText().strip();
		try {
			String formatted;
			if (text.startsWith("[")) {
				// Document.parse takes only an object, so an array is wrapped under "a" and read
				// back out. For example, "[1,2]" is parsed as {"a": [1,2]}.
				formatted = JsonTextWriter.getInstance().write(Document.parse("{\"a\": " + text + "}").get("a"));
			} else if (text.startsWith("{")) {
				formatted = JsonTextWriter.getInstance().write(Document.parse(text));
			} else {
				return;
			}
			// Listeners are told of the new layout like any other edit.
			setText(formatted);
		} catch (RuntimeException e) {
			// not JSON (yet): left as typed
		}
	}

	/** False while the editor is being disposed (its text is gone): the focus goes elsewhere. */
	@Override
	public boolean setFocus() {
		StyledText text = viewer.getTextWidget();
		// The text widget is null once disposal has begun.
		return text != null && text.setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The text widget is enabled and disabled together with the composite.
		viewer.getTextWidget().setEnabled(enabled);
	}

	/** Highlighting by rules of the language. */
	private final class Configuration extends SourceViewerConfiguration {
		@Override
		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
			PresentationReconciler reconciler = new PresentationReconciler();
			DefaultDamagerRepairer repairer = new DefaultDamagerRepairer(scanner());
			// The whole document is one content type, so this one scanner colours all of it.
			reconciler.setDamager(repairer, IDocument.DEFAULT_CONTENT_TYPE);
			reconciler.setRepairer(repairer, IDocument.DEFAULT_CONTENT_TYPE);
			return reconciler;
		}

		private RuleBasedScanner scanner() {
			IToken string = token(SWT.COLOR_DARK_BLUE, SWT.NONE);
			IToken comment = token(SWT.COLOR_DARK_GREEN, SWT.ITALIC);
			IToken keyword = token(SWT.COLOR_DARK_MAGENTA, SWT.BOLD);
			IToken number = token(SWT.COLOR_DARK_RED, SWT.NONE);
			List<IRule> rules = new ArrayList<>();
			// The scanner tries rules in this order and the first match wins. Comments come before
			// strings, so quotes inside a comment stay comment-coloured.
			rules.add(new EndOfLineRule("//", comment));
			// Only languages with block comments get the multi-line rule.
			if (language.hasBlockComments()) {
				rules.add(new MultiLineRule("/*", "*/", comment));
			}
			// The backslash escapes, so \" does not end the string.
			rules.add(new SingleLineRule("\"", "\"", string, '\\'));
			rules.add(new SingleLineRule("'", "'", string, '\\'));
			WordRule words = new WordRule(new IWordDetector() {
				@Override
				public boolean isWordStart(char c) {
					// A word cannot start with a digit, so numbers are left to the number rule.
					return Character.isLetter(c) || c == '_' || c == '$';
				}

				@Override
				public boolean isWordPart(char c) {
					return Character.isLetterOrDigit(c) || c == '_' || c == '$';
				}
			}, Token.UNDEFINED);
			for (String word : language.getKeywords()) {
				words.addWord(word, keyword);
			}
			rules.add(words);
			rules.add(new NumberRule(number));
			RuleBasedScanner scanner = new RuleBasedScanner();
			scanner.setRules(rules.toArray(new IRule[0]));
			return scanner;
		}

		private IToken token(int color, int style) {
			// System colours belong to the display and are not disposed here. A null background
			// keeps the widget's background.
			return new Token(new TextAttribute(getDisplay().getSystemColor(color), null, style));
		}
	}
}
