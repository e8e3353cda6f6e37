package app.utils;

import java.nio.file.Paths;

import org.eclipse.swt.widgets.Shell;

import t3.utils.dialogs.SavePromptDialog;
import t3.utils.state.CompositeBase;

/**
 * Implemented by controls holding a script that can be opened, copied and pasted.
 */
public interface ScriptableControl {

	/** @return the text document of the control's script editor */
	org.eclipse.jface.text.IDocument getScriptDocument();

	/** @return the source of the data */
	String getLocation();

	/** Sets the source of the data */
	void setLocation(String location);

	default String getDefaultName(){
		return "untitled";
	}

	/** @return true if the editor is associated with a file that exists on disk */
	boolean isPersisted();

	/** @param value - <code>true</code> if the editor is associated with a file that exists on disk */
	void setPersisted(boolean value);

	/** @return true if the editor has been modified */
	boolean isModified();

	/** @param value - <code>true</code> if the editor has been modified */
	void setModified(boolean value);

	/** Report an error to user */
	void reportError(String message, Exception exception);

	/** @return <code>true</code> if the control can provide its script for {@link ClipboardUtil#setText(String)} */
	boolean canCopyScript();

	/**
	 * Sets the document script.
	 *
	 * @param location The location of the script. May be null.
	 * @param script document script.
	 */
	boolean saveAs(String location, String script) throws Exception;

	/** @return Script of the document */
	String getScriptText() throws Exception;

	/** Saves the script to the given location. */
	boolean saveScript(String location, String script) throws Exception;

	/** @return {@link Shell} of the control */
	Shell getShell();

	/** @return The {@link Feature} behind the app/application component */
	Feature getAppFeature();

	/** @return the contents of the source file */
	default String readScript(String filename) throws Exception {
		return DocumentMessages.readFile(Paths.get(filename));
	}

	/**
	 * Applies the script contents with the given filename and updates the state of the control.
	 */
	default boolean applyScript(String filename, String scriptContents) throws Exception {
		// Null contents mean there is nothing to apply, and the control state stays untouched.
		if (scriptContents == null)
		{
			return false;
		}

		// The state flags change only after saveAs succeeds.
		if (!saveAs(filename, scriptContents))
		{
			return false;
		}

		// Persisted stays true once set, and a null filename such as a paste does not clear it.
		// The location is set even when the filename is null.
		setPersisted(isPersisted() || (filename != null));
		setModified(false);
		setLocation(filename);
		return true;
	}

	/**
	 * Applies the script contents without a filename.
	 */
	default void applyScriptText(String scriptContents) throws Exception
	{
		applyScript(null, scriptContents);
	}

	/**
	 * Loads the script from a file and updates the state of the control.
	 */
	default void openScriptFile(String filename) throws Exception {
		// An exception from readScript propagates before any state changes.
		applyScript(filename, readScript(filename));
	}

	/**
	 * Copies the script to the clipboard.
	 */
	default void copyScript(){
		if (!canCopyScript())
		{
			return;
		}
		String scriptText;
		try
		{
			scriptText = getScriptText();
		}
		catch (Exception e)
		{
			reportError("Failed to copy script", e);
			return;
		}
		ClipboardUtil.setText(scriptText);
	}

	/**
	 * Pastes the script from the clipboard.
	 * @return true if the script was pasted.
	 */
	default boolean pasteScript(){
		// The feature check comes first, so no prompt appears when the feature is unavailable.
		if (!PermissionChecker.checkFeature(getShell(), getAppFeature()))
		{
			return false;
		}

		SavePromptOptions options = new SavePromptOptions();
		// Cancelling the save prompt stops the paste before the clipboard is read.
		SavePromptDialog.prompt(this, options);
		if(options.cancelled){
			return false;
		}

		Object clipboardData = ClipboardUtil.getContents();
		// Non-text clipboard contents are ignored, not reported.
		if(!(clipboardData instanceof String)){
			return false;
		}

		try
		{
			return applyScript(null, (String) clipboardData);
		}
		catch (Exception e)
		{
			// attach the text from clipboard to the reported error
			reportError("Failed to paste script", new ScriptPasteException(e.getMessage(), e.getCause(), (String) clipboardData));
			return false;
		}
	}

	void setName(String name);

	default void saveState(CompositeBase compositeBase)
	{
		String loc = getLocation();
		if (loc != null)
		{
			compositeBase.put("scriptableControl.location", loc);
		}
		compositeBase.put("scriptableControl.modified", isModified());
		compositeBase.put("scriptableControl.persisted", isPersisted());
	}

	default void restoreState(CompositeBase compositeBase)
	{
		// Expects the keys written by saveState. A missing persisted or modified flag yields null,
		// and unboxing it throws. A missing location keeps the current one.
		setPersisted((Boolean) compositeBase.get("scriptableControl.persisted"));
		String loc = (String) compositeBase.get("scriptableControl.location");
		if (loc != null)
		{
			setLocation(loc);
		}
		setModified((Boolean) compositeBase.get("scriptableControl.modified"));
	}
}
