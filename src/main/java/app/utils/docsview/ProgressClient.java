package app.utils.docsview;

/**
 * Shows the progress of a running operation. A monitor reports only while the client still accepts
 * the progress context (the request) it reports for.
 */
public interface ProgressClient {

	void setProgressContext(RequestHandle context);

	/**
	 * Asked before each report, so progress of a replaced request is not shown.
	 */
	boolean acceptsProgress(RequestHandle context);

	void updateProgress(long total, long progress);
}
