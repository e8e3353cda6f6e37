/*
 * A task that, when run, passes the first document and the task's error to a two-argument
 * consumer.
 */
package app.utils.docsview;

import java.util.function.BiConsumer;

import t3.utils.tasks.base.AbstractTask;

class ConsumerTask extends AbstractTask {

    final BiConsumer consumer;
    final Object[] documents;
    final DocsController owner;

    ConsumerTask(DocsController owner, final BiConsumer consumer,
                 final Object[] documents) {
        super();
        this.owner = owner;
        this.consumer = consumer;
        this.documents = documents;
    }

    @Override
    public void run() {
        // Only documents[0] reaches the consumer, so an empty array makes this throw.
        this.consumer.accept(documents[0], getError());
    }

}
