/*
 * Save and run choices, each paired with a lowercase display string.
 */
package t3.tasks.ui;

public enum SaveOption {
	SAVE("save"),
	EXECUTE("execute"),
	RUN("run"),
	RUN_SELECTION("run selection");
	
	String string;
	
	SaveOption(String string) {
		this.string = string;
	}
}
