package app.utils;

/**
 * Wrapper for Exceptions thrown in {@link ScriptableControl#pasteScript()}
 * allowing to add original Script contents that were pasted.
 */
public class ScriptPasteException extends Exception
{
	/**
	 * The clipboard text that failed to apply, kept so the error report can show it.
	 */
	protected String script;

	public ScriptPasteException(String message, Throwable cause, String script)
	{
		super(message, cause);
		this.script = script;
	}

	public String getScript()
	{
		return script;
	}
}
