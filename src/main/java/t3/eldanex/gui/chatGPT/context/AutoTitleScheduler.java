/*
 * Generates conversation titles in the background, with at most one run in flight per collection
 * name. A name must first be marked pending. schedule then starts a run on the launcher, whose
 * result comes back through the dispatcher to complete. complete passes it to onTitleReady only if
 * the run's version is still current, the name is still pending and the filter accepts it.
 * invalidate, forget, markDone and reset advance or clear the per-name version counter, which
 * turns any outstanding run stale, and they cancel it through its stored handle.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import app.utils.BackgroundTask;
import t3.utils.swt.SwtUtils;

final class AutoTitleScheduler {

    private static final String TITLE_TASK_NAME = "GlobalAiHelpComposite::generateAutoTitle";
    private static final Cancellable NO_OP = () -> {
    };

    private final ConversationTitler conversationTitler;
    private final BiConsumer<CollectionName, PromptText> onTitleReady;
    private final Predicate<CollectionName> filter;
    private final Consumer<Runnable> dispatcher;
    private final AiHelpActionLauncher executor;
    /**
     * Names allowed to receive a title; schedule does nothing for a name not in this set.
     */
    private final Set<CollectionName> pending = new HashSet<>();
    /**
     * Names that already got a title or were marked as not needing one; schedule skips them until
     * forget or a reset clears them.
     */
    private final Set<CollectionName> done = new HashSet<>();
    /**
     * Names whose run was started and not yet completed or cancelled; this blocks a second
     * concurrent run for the same name.
     */
    private final Set<CollectionName> inFlight = new HashSet<>();
    /**
     * Latest version per name; a missing entry counts as 0, and a run's captured version must
     * equal it when the result arrives.
     */
    private final Map<CollectionName, Long> versions = new HashMap<>();
    private final Map<CollectionName, Cancellable> cancelers = new HashMap<>();
    /**
     * First prompt kept per name. If a result is discarded, for example by the filter, a later
     * schedule(a, "y") after schedule(a, "x") still titles "x", until completion, forget or
     * markDone removes the entry.
     */
    private final Map<CollectionName, String> requestedTitles = new HashMap<>();

    AutoTitleScheduler(
            ConversationTitler conversationTitler,
            BiConsumer<CollectionName, PromptText> onTitleReady,
            Predicate<CollectionName> filter) {
        // Default wiring: completions go through SwtUtils.runAsync and each task runs on a new
        // BackgroundTask thread.
        this(conversationTitler, onTitleReady, filter,
                SwtUtils::runAsync, defaultLauncher());
    }

    AutoTitleScheduler(
            ConversationTitler conversationTitler,
            BiConsumer<CollectionName, PromptText> onTitleReady,
            Predicate<CollectionName> filter,
            Consumer<Runnable> dispatcher,
            AiHelpActionLauncher executor) {
        this.conversationTitler = conversationTitler;
        this.onTitleReady = onTitleReady;
        this.filter = filter;
        this.dispatcher = dispatcher;
        this.executor = executor;
    }

    void markPending(CollectionName collectionName) {
        if (collectionName == null) {
            return;
        }
        pending.add(collectionName);
    }

    void invalidateIfChanged(CollectionName previous, CollectionName current) {
        if (previous == null) return;
        // The same name twice leaves everything alone; on a change only the previous name is
        // invalidated, and the current one is not.
        if (previous.equals(current)) return;
        invalidate(previous);
    }

    void forget(CollectionName collectionName) {
        if (collectionName == null) {
            return;
        }
        // Invalidates and clears done, so the name can be titled again once re-marked pending; its
        // version counter is then dropped and reads as 0.
        setDone(collectionName, false);
        versions.remove(collectionName);
    }

    void reset(List<CollectionName> selectedTabs) {
        pending.clear();
        done.clear();
        inFlight.clear();
        versions.clear();
        requestedTitles.clear();
        // Each outstanding run is cancelled after the bookkeeping is cleared; the given tabs are
        // then marked done so they are never auto-titled.
        cancelers.values().forEach(Cancellable::cancel);
        cancelers.clear();
        if (selectedTabs == null || selectedTabs.isEmpty()) {
            return;
        }
        for (CollectionName selectedTab : selectedTabs) {
            if (selectedTab != null) {
                done.add(selectedTab);
            }
        }
    }

    void markDone(CollectionName collectionName) {
        if (collectionName == null) return;
        setDone(collectionName, true);
    }

    void schedule(CollectionName collectionName, String prompt) {
        if (!canSchedule(collectionName, prompt)) return;

        requestedTitles.putIfAbsent(collectionName, prompt);
        String promptText = requestedTitles.get(collectionName);
        // The first run for a name gets version 1. If an invalidate bumps the counter to 2 before
        // the result arrives, the result carrying 1 is dropped.
        long version = nextVersion(collectionName);
        inFlight.add(collectionName);
        // A placeholder handle fills the cancelers slot while the launcher starts the task, so the
        // name is fully registered before any completion can run.
        cancelers.put(collectionName, NO_OP);

        Cancellable canceler = executor.run(TITLE_TASK_NAME, () -> {
            // Runs on the launcher's thread; the title is wrapped with PromptText.fs, and
            // completion is handed to the dispatcher together with the captured version.
            PromptText title = PromptText.fs(conversationTitler.generateTitle(promptText));
            dispatcher.accept(() -> complete(collectionName, title, version));
        });
        // The task may already have finished and cleared its entry.
        if (!inFlight.contains(collectionName)) return;

        // A null handle from the launcher is replaced by the no-op, so later cancel calls never
        // meet null.
        cancelers.put(collectionName, canceler != null ? canceler : NO_OP);
    }

    private boolean canSchedule(CollectionName collectionName, String prompt) {
        if (collectionName == null || StringUtils.isBlank(prompt)) return false;
        if (!pending.contains(collectionName)) return false;
        if (done.contains(collectionName)) return false;
        return !inFlight.contains(collectionName);
    }

    private void complete(CollectionName collectionName, PromptText title, long version) {
        // A stale result leaves the slot alone: invalidation already released it, and a newer run
        // may hold it now. The current run's slot is released even when its result is discarded.
        if (!isCurrentVersion(collectionName, version)) return;
        cancelInFlight(collectionName);
        // A null title releases the slot but keeps the name pending, so a later schedule can try
        // again.
        if (title == null) return;
        if (!pending.contains(collectionName)) return;
        // A rejected name also stays pending with its original prompt kept.
        if (!filter.test(collectionName)) return;

        done.add(collectionName);
        // On success the name moves from pending to done, so no further schedule runs for it.
        pending.remove(collectionName);
        requestedTitles.remove(collectionName);
        onTitleReady.accept(collectionName, title);
    }

    private void setDone(CollectionName collectionName, boolean isDone) {
        // Invalidating first makes any running task's result stale before the name's pending and
        // done state change.
        invalidate(collectionName);
        pending.remove(collectionName);
        requestedTitles.remove(collectionName);
        if (isDone) {
            done.add(collectionName);
            return;
        }
        done.remove(collectionName);
    }

    private void invalidate(CollectionName collectionName) {
        bumpVersion(collectionName);
        cancelInFlight(collectionName);
    }

    private void cancelInFlight(CollectionName collectionName) {
        inFlight.remove(collectionName);
        Cancellable canceler = cancelers.remove(collectionName);
        if (canceler != null) {
            canceler.cancel();
        }
    }

    private long nextVersion(CollectionName collectionName) {
        // Unlike bumpVersion, this returns the new number so the launched run can capture it.
        long version = versions.getOrDefault(collectionName, 0L) + 1L;
        versions.put(collectionName, version);
        return version;
    }

    private void bumpVersion(CollectionName collectionName) {
        long version = versions.getOrDefault(collectionName, 0L);
        versions.put(collectionName, version + 1L);
    }

    private boolean isCurrentVersion(CollectionName collectionName, long version) {
        return versions.getOrDefault(collectionName, 0L) == version;
    }

    /**
     * Leaves the scheduler in the same state as reset with no selected tabs.
     */
    void clearAll() {
        cancelers.values().forEach(Cancellable::cancel);
        cancelers.clear();
        versions.clear();
        inFlight.clear();
        pending.clear();
        done.clear();
        requestedTitles.clear();
    }

    private static AiHelpActionLauncher defaultLauncher() {
        return (name, task) -> {
            BackgroundTask thread = new BackgroundTask(task, name);
            thread.start();
            // Cancelling a run started here interrupts its background thread.
            return thread::interrupt;
        };
    }
}
