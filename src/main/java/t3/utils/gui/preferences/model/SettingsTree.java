/*
 * Holds the root settings nodes and a keyword index that maps each word to the set of nodes
 * registered under it; findNode walks the node tree, and search reads the index.
 */
package t3.utils.gui.preferences.model;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsTree {

    private Map keywordIndex = new HashMap<>();
    private Set roots;

    public SettingsTree(Set roots) {
        this.roots = roots;
    }

    public PathNode findNode(NodeKey key) {

        // Breadth-first: nodes are popped from the head and their children appended to the tail;
        // the first node whose key equals the argument wins, and null means none matched.
        Deque deque = new ArrayDeque<>(roots);

        while (!deque.isEmpty()) {
            PathNode value = (PathNode) deque.pop();
            if (value.getKey()
                    .equals(key)) {
                return value;
            }

            if (value.hasChildren()) {
                deque.addAll(value.getChildren());
            }
        }
        return null;
    }

    public Set getRoots() {
        return roots;
    }

    public void addToIndex(PathNode pathNode, String... words) {
        for (String word : words) {
            if (keywordIndex.containsKey(word)) {
                ((Set) keywordIndex.get(word)).add(pathNode);
            } else {
                Set set = new HashSet<>();
                set.add(pathNode);
                keywordIndex.put(word, set);
            }
        }
    }

    public void removeFromIndex(PathNode pathNode, String... words) {
        for (String word : words) {
            if (keywordIndex.containsKey(word)) {
                Set set = (Set) keywordIndex.get(word);
                set.remove(pathNode);
                // Empty sets are dropped, so a word with no nodes left no longer matches in
                // search.
                if (set.isEmpty()) {
                    keywordIndex.remove(word);
                }
            }

        }
    }

    public Set search(String term) {

        Set result = new HashSet<>();

        for (String key : (Set<String>) keywordIndex.keySet()) {
            // Only the term is lowercased, so keys must be stored lowercase to match; e.g. "Net"
            // matches "network". An empty term matches every key.
            if (key.contains(term.toLowerCase())) {
                Collection set = (Collection) keywordIndex.get(key);
                result.addAll(set);
            }
        }

        return result;

    }
}
