/*
 * Collects a stream of map entries keyed by DocumentNode into a list of maps, one map per distinct
 * parent node, for the ShufflingBatch that owns it. The accumulator scans the maps built so far
 * and compares the parent of each map's first key with the parent of the incoming key. The first
 * match receives the entry; if none matches, a new map is appended. Raw types are used throughout,
 * so every element is cast when it is read.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import t3.utils.document.DocumentNode;

/** Groups map entries into maps whose keys share the same parent. */
class EntryGrouper implements Collector {

    final ShufflingBatch owner;

    EntryGrouper(ShufflingBatch owner) {
        this.owner = owner;
    }

    @Override
    public Supplier supplier() {

        return ArrayList::new;
    }

    @Override
    public BiConsumer accumulator() {

        return (list, item)

                -> {

            List entryList = (List) list;
            Map.Entry entry = (Map.Entry) item;

            boolean entryListMapFound = false;

            // An empty list means this is the first entry, so it starts the first group without
            // any scan.
            if (entryList.isEmpty()) {
                /* The first map object. */
                Map map = new HashMap<>();
                map.put((DocumentNode) entry.getKey(),
                        entry.getValue());
                entryList.add(map);
                return;
            }

            /* A sub-batch being built. */
            Map map = null;

            // Check if the curent entry.getKey() batch already exists.
            batchExistenceCheck : {

                // Linear scan: with g groups each entry costs up to g parent comparisons, and the
                // first group whose parent matches wins.
                for (Object object : entryList) {

                    map = (Map) object;

                    Set keys = map.keySet();

                    // Every map created here gets an entry before it is added, and the first key
                    // is what stands for the group's parent, so an empty map leaves nothing to
                    // compare.
                    if (keys.isEmpty()) {
                        throw new
                         IllegalStateException("No empty maps allowed");
                    }

                    // Comparing only the first key is enough because all keys in one map share a
                    // parent. Example: keys a.x and a.y both have parent a, so a.y joins the map
                    // holding a.x, while b.z starts a new map.
                    if (((DocumentNode) keys.iterator()
                                                .next())
                                .getParent()
                                .equals(((DocumentNode) entry.getKey())
                                                    .getParent())) {

                        entryListMapFound = true;
                        break batchExistenceCheck;
                    }
                }
            }

            // A key already in the matching map has its value replaced by put.
            if (entryListMapFound) {
                // map holds the matching batch.
                map.put((DocumentNode) entry.getKey(),
                        entry.getValue());

            } else {

                // map = new Map object if does not exist.
                map = new HashMap<>();
                map.put((DocumentNode) entry.getKey(),
                        entry.getValue());
                entryList.add(map);
            }
        };
    }

    @Override
    public BinaryOperator combiner() {

        // Joins two partial lists of groups, left before right, without merging their maps.
        return (left, right)
                ->
                Stream.concat(((List) left).stream(), ((List) right).stream())
                                   .collect(Collectors.toList());
    }

    @Override
    public Function finisher() {

        // The accumulated list is already the result, so it is returned as is.
        return arrayList -> arrayList;
    }

    @Override
    public java.util.Set characteristics() {

        // UNORDERED declares that the order of groups in the result carries no meaning.
        return EnumSet.of(
                /* Refers to characteristics of the entire collector class. */
                Characteristics.UNORDERED);
    }
}
