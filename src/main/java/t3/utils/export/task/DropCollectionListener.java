/*
 * Wraps another OperationListener and drops a named MongoDB collection when an operation ends. On
 * success it drops the collection only if keepCollection is false; on cancellation or either kind
 * of failure it always drops it. The drop happens before the delegate is notified, and messages
 * pass straight through.
 */
package t3.utils.export.task;

import com.mongodb.client.MongoDatabase;

import org.pmw.tinylog.Logger;

import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;

class DropCollectionListener implements OperationListener {

    /**
     * Consulted only in onSuccess.
     */
    final boolean keepCollection;
	final OperationListener delegate;
	final MongoDatabase database;
	final String collectionName;

	DropCollectionListener(boolean keepCollection, OperationListener delegate, MongoDatabase database, String collectionName) {
		this.keepCollection = keepCollection;
		this.delegate = delegate;
		this.database = database;
		this.collectionName = collectionName;
	}
	
    @Override
    public void onSuccess(OperationResult result) {
        if (!keepCollection) {
            dropCollection();
        }
		delegate.onSuccess(result);
    }
	
	@Override
	public void onCancelled(OperationResult result) {
		dropCollection();
		delegate.onCancelled(result);
	}
    
    @Override
    public void onFailed(OperationResult result, Throwable ex) {
		dropCollection();
		delegate.onFailed(result, ex);
   	}
    
    @Override
    public void onFailedMessage(OperationResult result, String message) {
    	dropCollection();
    	delegate.onFailedMessage(result, message);
    }
    
	@Override
	public void onMessage(String message) {
		delegate.onMessage(message);
	}

	/**
	 * Any exception from the drop is logged and swallowed, so the delegate is still notified
	 * afterwards.
	 */
	private void dropCollection() {
		try {
			database.getCollection(collectionName).drop();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
}
