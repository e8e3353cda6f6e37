package t3.eldanex.gui.status;

/** Where a copy of indexes into a collection stands, as its index manager tab reports it. */
public enum CopyPhase {
	IN_PROGRESS,
	SUCCESS,
	FAILED,
	INFO
}
