package t3.eldanex.gui.gridfs;

/**
 * Which file actions of the GridFS menu the active GridFS tab allows; a new state (no GridFS tab
 * active) allows none.
 */
public class GridFsToolState {

	/**
	 * Filled in by GridFsTab.getToolState from the selection count and write access.
	 */
	public boolean viewFileEnabled;
	public boolean renameFileEnabled;
	public boolean editMetaDataEnabled;
	public boolean saveFileEnabled;
	public boolean removeFileEnabled;
	public boolean addFileEnabled;
}
