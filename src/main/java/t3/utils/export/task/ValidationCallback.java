/*
 * Receives the outcome of a JSON validation run: a result, a cancellation or an error.
 */
package t3.utils.export.task;

public interface ValidationCallback {
	
	void onResult(ImportStatistic importStatistic);	
	
	void onCancelled();

	void onError(Throwable error);
	
}
