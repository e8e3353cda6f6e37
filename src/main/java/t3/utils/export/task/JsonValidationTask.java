/*
 * Runs a JsonValidator over a file on whichever thread calls run(), reports the outcome to an
 * optional ValidationCallback, and exposes running state and progress through Cancelable. The
 * AtomicBoolean cancelFlag is shared with the validator, so cancel() stops validation at the next
 * document check. When run() ends, the flag is set to true, so isFinished() also reads it as the
 * done marker. setCallback must be called before run() for the callback to be used.
 */
package t3.utils.export.task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import app.utils.docsview.Cancelable;

public class JsonValidationTask implements Runnable, Cancelable {

	private boolean running = false;
	private AtomicBoolean cancelFlag = new AtomicBoolean(false);
	private ValidationCallback callback;
	private JsonValidator validator;
	private ValidationStatistic result;
	private boolean failed = false;
	private String path = null;
	
	public JsonValidationTask(String path) {
		this.path = path;
	}
	
	public boolean hasFailed() {
		return failed;
	}
	
    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isFinished() {
        return cancelFlag.get();
    }

    @Override
    public void cancel() {
    	cancelFlag.set(true);
    }

	/**
	 * Reads the validator created in run(), so calling this before run() throws
	 * NullPointerException.
	 */
	@Override
	public long getProgress() {
		return validator.position;
	}

	@Override
	public long getTotal() {
		return validator.totalBytes;
	}


    
    @Override
    public void run() {
    	try {
	        Logger.debug("Json validation started: " + this);
	    	result = new ValidationStatistic();
	        validator = new FileJsonValidator(path);
	    	// Cleared so that a flag left true by an earlier run does not end this one at once.
	    	cancelFlag.set(false);
	        validator.setCancelled(cancelFlag);
	        running = true;
	        validator.validate();
	        if (cancelFlag.get()) {
	        	if (callback != null)
	        		callback.onCancelled();
	        	failed = true;
	        	return;
	        } else {
	            result.documentCount = validator.getDocumentCount();
	        	if (callback != null)
	        		callback.onResult(result);
	        	failed = false;
	        }
    	} catch (Exception ex) {
    		if (callback != null) {
    			// A parse failure recorded by the validator is preferred, because its message
    			// includes the absolute position and an excerpt of the text.
    			if (validator != null && validator.getFailure() != null) {
    				callback.onError(validator.getFailure());
    			} else {
    				callback.onError(ex);
    			}
    		}
    		failed = true;
    	} finally {
    		if (validator != null) 
    			validator.closeSource();
    		running = false;
    		cancelFlag.set(true);
    		Logger.debug("Json validation terminated with " + !failed + " : " + this);
    	}
    }

	public void setCallback(ValidationCallback callback) {
		this.callback = callback;
	}
}
