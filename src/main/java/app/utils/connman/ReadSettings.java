package app.utils.connman;

/**
 * Two independent read flags of a connection, both false until set.
 */
public class ReadSettings {

	/**
	 * The two flags are independent; setting one never changes the other.
	 */
	private boolean readSettingFlag;
	private boolean readSettingFlag2;

	public boolean isReadSettingFlag() {
		return readSettingFlag;
	}

	public void setReadSettingFlag(boolean readSettingFlag) {
		this.readSettingFlag = readSettingFlag;
	}

	public boolean isReadSettingFlag2() {
		return readSettingFlag2;
	}

	public void setReadSettingFlag2(boolean readSettingFlag2) {
		this.readSettingFlag2 = readSettingFlag2;
	}
}
