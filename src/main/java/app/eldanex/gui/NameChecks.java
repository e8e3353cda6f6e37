package app.eldanex.gui;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;

import t3.eldanex.gui.support.SafeQueries;
import t3.utils.connlist.CollectionNode;

/**
 * Name-collision helpers for MongoDB collections and indexes.
 *
 * <ul>
 *   <li>{@link #uniqueNameValidator} — rejects names that are already taken and names that
 *       {@code app.utils.NameValidator.validate} reports problems for.</li>
 *   <li>{@link #uniqueCopyName} — produces a "Copy_of_X" variant that is not yet in use.</li>
 *   <li>{@link #listIndexNames} — returns all index names for a {@link CollectionNode}.</li>
 *   <li>{@link #collectionExists} — returns {@code true} if the named collection is found
 *       in its database.</li>
 * </ul>
 */
final class NameChecks {

    private NameChecks() {
    }

    /**
     * Returns a function that accepts a proposed name and returns an error message when it is
     * already taken or when {@code app.utils.NameValidator.validate} reports problems for it.
     *
     * @param existingNames names to reject (taken names)
     * @param otherNames    additional names to reject
     */
    static Function uniqueNameValidator(List existingNames, Collection otherNames) {
        // Runs per proposed name; the taken-name check comes first, so a taken name gets only the
        // "already exists" message and is never passed to the validator.
        return newName -> {
            // Exact, case-sensitive match through the collections' own contains; both lists are
            // checked on every call, so later changes to them are seen.
            if (existingNames.contains(newName) || otherNames.contains(newName)) {
                return Optional.of("This name already exists.");
            }
            // The input is cast to String, so any other type fails here with a ClassCastException
            // rather than yielding an error message.
            List violations = app.utils.NameValidator.validate((String) newName);
            // Several violations are joined with newlines into one message; an empty result means
            // the name is accepted.
            return violations.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", violations));
        };
    }

    /**
     * Returns the first "Copy_of_X" variant (or numbered variant) of {@code name} that is
     * not present in either {@code existing1} or {@code existing2}.
     *
     * @param name      the base name
     * @param existing1 names already taken (checked first)
     * @param existing2 further names already taken
     * @return the first available copy name
     */
    static String uniqueCopyName(String name, Collection existing1, Collection existing2) {
        String candidate = "";
        // Candidate 0 is "Copy_of_X", then "Copy(1)_of_X", "Copy(2)_of_X" and so on; for X =
        // "users" with "Copy_of_users" taken, the result is "Copy(1)_of_users".
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            candidate = i == 0
                    ? "Copy_of_" + name
                    : String.format("Copy(%d)_of_%s", i, name);
            // A candidate must be free in both collections; the first free one ends the loop.
            if (!existing1.contains(candidate) && !existing2.contains(candidate)) {
                break;
            }
        }
        // If every candidate were taken, the last one tried is returned even though it is in use.
        return candidate;
    }

    /**
     * Returns the list of index names for the given {@link CollectionNode}, read from the
     * server or, when the node already holds its indexes, from the node.
     *
     * @param collectionNode the collection node whose indexes to list
     * @return list of index name strings
     */
    static List listIndexNames(CollectionNode collectionNode) {
        // When the node has not loaded its index list, the names are read live from the server
        // instead.
        if (!collectionNode.areIndexesLoaded()) {
            // fetch index info from the server
            MongoClient client = collectionNode.getConnection().getMongoClient();
            MongoDatabase database = client.getDatabase(collectionNode.getDatabaseName());
            MongoCollection<Document> collection = database.getCollection(collectionNode.getName());
            // Gathered into a set, so the order of the returned names is not the server's order.
            Set rawIndexes = new HashSet();
            collection.listIndexes().into(rawIndexes);
            return (List) rawIndexes.stream()
                    .map(doc -> ((Document) doc).getString("name"))
                    .collect(Collectors.toList());
        } else {
            // use the index descriptors already held by the node
            return (List) collectionNode.getIndexGroup().getIndexes()
                    .stream()
                    .map(idx -> idx.getIndexName())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns {@code true} if a collection with the name of {@code collectionNode} is found
     * in the node's database.
     */
    static boolean collectionExists(CollectionNode collectionNode) {
        MongoDatabase db = collectionNode.getConnection().getDatabase(collectionNode.getDatabaseName());
        String name = collectionNode.getName();
        // A failed lookup falls back to an empty Optional, so errors count as "not found" rather
        // than propagating.
        return ((Optional) SafeQueries.callOrDefault(
                () -> SafeQueries.findCollection(db, name),
                Optional.empty())).isPresent();
    }
}
