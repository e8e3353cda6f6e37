package app.utils.docsview;

import java.util.function.BiConsumer;

import t3.utils.tasks.base.BackgroundTask;

@FunctionalInterface
public interface TaskFactory {
    /**
     * Builds a background task that reports through the given callback.
     */
    BackgroundTask create(BiConsumer callback);
}
