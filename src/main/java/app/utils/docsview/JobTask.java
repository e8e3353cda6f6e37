package app.utils.docsview;

/**
 * Whoever follows a background job of a documents view: it is told the job's request (so that a
 * cancel can reach it) and its progress.
 */
public interface JobTask {

	void setRequest(RequestHandle request);

	/**
	 * Progress as current out of total; no range is checked here.
	 */
	void onProgress(long current, long total);

	boolean isRunning();
}
