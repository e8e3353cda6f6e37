/*
 * Builds a BackgroundTask, given a two-argument callback to hand it.
 */
package app.utils.docsview;

import java.util.function.BiConsumer;

import app.utils.BackgroundTask;

@FunctionalInterface
public interface TaskFactory {
    BackgroundTask create(BiConsumer callback);
}
