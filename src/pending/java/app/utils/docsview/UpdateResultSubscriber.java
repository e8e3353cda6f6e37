/*
 * Collects UpdateResult items from a Flow publisher. It adds up their modified counts and reports
 * each running total as progress under progressId. On completion it sets the total on the callback
 * task, merges the collected results into the source and target lists, and queues the callback on
 * the UI thread. On error it sets the error on the callback and queues it instead, without setting
 * a count.
 */
package app.utils.docsview;

import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;

import t3.core.docs.ResultMerger;
import t3.utils.tasks.base.AbstractTask;

class UpdateResultSubscriber implements Flow.Subscriber {
    final DocumentsViewCallback uiHost;
    final int progressId;
    final AbstractTask callback;
    List results;
    final List sourceList;
    final List targetList;
    final DocsController owner;
    private long updatedCount;

    UpdateResultSubscriber(DocsController owner, DocumentsViewCallback uiHost, int progressId, AbstractTask callback, List sourceList, List targetList) {
        this.owner = owner;
        this.uiHost = uiHost;
        this.progressId = progressId;
        this.callback = callback;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.results = new ArrayList();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Requests an unbounded number of items up front, so the publisher can send every result
        // without further requests.
        subscription.request(Long.MAX_VALUE);
    }

    public void addResult(UpdateResult result) {
        // Adds modified counts, not matched ones. For example, results of 3 and then 0 report
        // progress 3 and then 3 again.
        this.updatedCount += result.getModifiedCount();
        this.uiHost.updateProgress(this.updatedCount, this.progressId);
        this.results.add(result);
    }

    @Override
    public void onError(Throwable t) {
        this.callback.setError(t);
        this.uiHost.asyncExecOnUiThread(this.callback);
    }

    @Override
    public void onComplete() {
        this.callback.setCount(this.updatedCount);
        // The merge runs before the callback is queued for the UI thread, so the callback sees the
        // merged lists.
        ResultMerger.merge(this.sourceList, this.targetList, this.results);
        this.uiHost.asyncExecOnUiThread(this.callback);
    }

    @Override
    public void onNext(Object item) {
        // Every item is cast to UpdateResult, so any other type raises a ClassCastException here.
        this.addResult((UpdateResult) item);
    }
}
