package app.utils.connman;

import org.apache.commons.lang3.StringUtils;

/**
 * Up to three further CA certificate files that are trusted besides the main one, and whether
 * they are used.
 */
public class RootCaSettings {

	/**
	 * Never null: the fields start empty and the setters store null as empty, so the isEmpty
	 * checks below cannot throw.
	 */
	private String rootCaOne = "";
	private String rootCaTwo = "";
	private String rootCaThree = "";
	private boolean rootCaFlag;

	public String getRootCaOne() {
		return rootCaOne;
	}

	public void setRootCaOne(String rootCaOne) {
		this.rootCaOne = StringUtils.defaultString(rootCaOne);
	}

	public String getRootCaTwo() {
		return rootCaTwo;
	}

	public void setRootCaTwo(String rootCaTwo) {
		this.rootCaTwo = StringUtils.defaultString(rootCaTwo);
	}

	public String getRootCaThree() {
		return rootCaThree;
	}

	public void setRootCaThree(String rootCaThree) {
		this.rootCaThree = StringUtils.defaultString(rootCaThree);
	}

	public boolean isRootCaFlag() {
		return rootCaFlag;
	}

	public void setRootCaFlag(boolean rootCaFlag) {
		this.rootCaFlag = rootCaFlag;
	}

	/** Used and at least one file named. */
	public boolean isRootCaEnabled() {
		// The flag alone is not enough: with all three files empty this is false even when the
		// flag is set.
		return rootCaFlag && (!rootCaOne.isEmpty() || !rootCaTwo.isEmpty() || !rootCaThree.isEmpty());
	}
}
