/*
 * Reports the outcome of a counting task: run sends either a failure message plus the stored
 * error, or a success message, to the callbacks given at construction. Both messages carry the
 * inherited updatedCount, so a partial failure still tells how many documents were changed.
 */
package app.utils.docsview;

import java.util.function.BiConsumer;
import java.util.function.Function;

import t3.utils.tasks.base.CountingTask;

class DocsUpdateTask extends CountingTask {
    final BiConsumer onFailure;
    final Function onSuccess;
    final DocsController controller;

    DocsUpdateTask(DocsController dv,
                   BiConsumer err,
                   Function completion) {

        controller = dv;
        onFailure = err;
        onSuccess = completion;
    }

    @Override
    public void run() {
        if (hasFailed()) {
            onFailure.accept(
                    "Failed to update (all) documents: " +
                            updatedCount +
                            " documents were updated.", getError());
        } else {

            // For example, an updatedCount of 3 gives "3 documents updated."; the value the
            // callback returns is ignored.
            onSuccess.apply(
                    updatedCount + " documents updated.");
        }
    }

}
