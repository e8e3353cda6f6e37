package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.CancellableTask;
import t3.utils.document.DocumentNode;

/**
 * Collects field and value pairs and shuffles values among fields of the same group when started.
 */
class ShufflingBatch {
    private final List/*<BiConsumer>*/ listeners = new ArrayList<>();
    private final Map/*<DocumentNode, Object>*/ pendingValues = new HashMap<>();
    private final EntryGrouper valuesCollector = new EntryGrouper(this);
    private CancellableTask session;

    /**
     * Note field value to queue up for shuffling
     *
     * @param field field to shuffle value of
     * @param value value to add to queue
     */
    void add(final DocumentNode field, final Object value) {
        this.pendingValues.put(field, value);
    }

    /**
     * Clear all field value pairs from the queue
     */
    void clear() {
        this.pendingValues.clear();
    }

    /**
     * Add listener to receive the shuffled value
     *
     * @param listener receives field and newly assigned shuffled value
     */
    void addListener(final BiConsumer listener) {
        this.listeners.add(listener);
    }

    /**
     * Execute the shuffling
     *
     * @param task the task to use for logging
     */
    void start(final CancellableTask task) {
        // The session is kept so shuffleAndApply can log to it; start must run before any group is
        // applied.
        this.session = task;
        ((List)this.pendingValues.entrySet().stream().collect(this.valuesCollector))
            .forEach((Consumer<Map>)this::shuffleAndApply);
        // The shuffled fields are done; the next start only shuffles the pairs queued after this one.
        clear();
    }

    /**
     * Shuffle the values of one group among its fields and pass the results to the listeners
     *
     * @param typeGroup fields of the group mapped to their values
     */
    @SuppressWarnings("unchecked")
    void shuffleAndApply(final Map typeGroup) {
        //  Our single type group.
        final List /*<Object>*/ sinlgeTypeValues = new ArrayList(typeGroup.values());

        // Values are only permuted, never replaced, so each value in the group still appears
        // exactly once.
        Collections.shuffle(sinlgeTypeValues);

        final Iterator /*<Object>*/ movingValues = sinlgeTypeValues.iterator();

        for (final Map.Entry fieldWithValue : (Set<Map.Entry>)typeGroup.entrySet()) {
            final DocumentNode node = (DocumentNode)fieldWithValue.getKey();
            // The old value is read from the node before listeners run, since a listener may write
            // the new value to it.
            final Object[] oldAndNew = new Object[] {node.getValue(), movingValues.next()};

            // Writing into the entry makes the group map carry the new values that the listeners
            // receive.
            fieldWithValue.setValue(oldAndNew[1]);

            MaskingHelper.applyIfUnchanged(MaskingHelper.findDocument(node), node, oldAndNew[0], oldAndNew[1], true,
                                           this.session.getLog());
        }

        // Listeners run after every field in the group has its new value chosen.
        notifyListeners(typeGroup);
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(final Map typeGroup) {
        for (final BiConsumer listener : (List<BiConsumer>)this.listeners) {
            typeGroup.forEach(listener);
        }
    }
}
