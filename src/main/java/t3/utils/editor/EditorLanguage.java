package t3.utils.editor;

import java.util.Set;

/**
 * The languages a {@link t3.utils.editor.widgets.CodeEditor} highlights: JSON (with the shell's
 * relaxed forms) and the mongo shell's JavaScript.
 */
public enum EditorLanguage {
	/**
	 * Set.of makes both keyword sets immutable, so getKeywords can hand them out as they are.
	 */
	JAVA_JSON(Set.of("true", "false", "null")),
	MEGASHELL(Set.of("true", "false", "null", "undefined", "var", "let", "const", "function", "return", "if", "else", "for",
			"while", "do", "new", "this", "typeof", "instanceof", "in", "of", "break", "continue", "switch", "case", "default",
			"try", "catch", "finally", "throw", "delete", "void", "class", "extends", "async", "await", "yield"));

	private final Set<String> keywords;

	EditorLanguage(Set<String> keywords) {
		this.keywords = keywords;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	/** Whether /* *&#47; block comments count as comments (JSON takes // line comments only). */
	public boolean hasBlockComments() {
		// Only MEGASHELL. A new language needs its answer here as well.
		return this == MEGASHELL;
	}
}
