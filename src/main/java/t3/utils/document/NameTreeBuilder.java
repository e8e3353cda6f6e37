package t3.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.utils.MultiValueMap;

public class NameTreeBuilder {

    /**
     * Splits at the first dot and both sides must be non-empty, so "a.b.c" gives "a" and "b.c"
     * while "a." and ".a" do not match.
     */
    private static final Pattern firstSegmentPattern = Pattern.compile("^([^.]+)[.](.+)$");
    /**
     * A name whose only dotted parts are trailing numeric ones, not starting with "." or "$", such
     * as "list.0.2"; "a.b" fails and the empty string matches.
     */
    private static final Pattern simpleNamePattern = Pattern.compile("^([^.$][^.]*([.]([0-9]+))*)?$");
    /**
     * Dot-separated digits only, such as "3" or "0.1"; the anchors make find a whole-string match.
     */
    private static final Pattern numericPartsPattern = Pattern.compile("^[0-9]+([.]([0-9]+))*$");
    /**
     * Non-empty segments joined by dots, none starting with "$", such as "a.b"; "a..b" and "a.$b"
     * fail.
     */
    private static final Pattern identifierPathPattern = Pattern.compile("^([^.$][^.]*([.]([^.$][^.]*))*)?$");

    protected final NameOptions options;
    /**
     * Derived once from the numbering mode; DO_NOT_DETECT turns off grouping of numeric name
     * parts.
     */
    protected final boolean useNumericDetection;

    public NameTreeBuilder(NameOptions options){
        this.options = options;
        this.useNumericDetection = options.getNumberingMode() != NumberingMode.DO_NOT_DETECT;
    }

    public NameOptions getOptions() {
        return options;
    }

    private static boolean isNumericKey(String path) {
        return numericPartsPattern.matcher(path).find();
    }

    /**
     * Generates the set of all parent paths of the given path, excluding the path itself (e.g., for a path "a.b.c",
     * this would return [ "a", "a.b" ]).
     * @param path The name path to split
     * @return The parent paths the path contains
     */
    static Set<String> splitPrefixes(String path){
        Set<String> s = new HashSet<>();
        String prefix = "";
        while(path != null) {
            // Each round takes off the first segment, so "a.b.c" adds "a", then "a.b", and stops
            // at "c", which has no dot.
            Matcher m = firstSegmentPattern.matcher(path);
            if(!m.find()) break;
            String segmentName = m.group(1);
            path = m.group(2);
            prefix += prefix.isEmpty() ? segmentName : "." + segmentName;
            s.add(prefix);
        }
        return s;
    }

    /**
     * Returns the names that clash with another name.
     * @param names The names to check for duplicates
     * @param includePrefixes Whether a name that is a parent path of another name also counts as a clash
     * @return The clashing names, if any
     */
    static Set<String> findDuplicates(Stream<String> names, boolean includePrefixes){
        HashSet<String> prefixSet = new HashSet<>(), seenNames = new HashSet<>();
        LinkedHashSet<String> duplicateNames = new LinkedHashSet<>();
        // Reverse order visits "a.b" before its parent "a", so "a" is then found among the prefixes
        names.sorted(Comparator.reverseOrder()).forEach(name -> {
            // A name equal to an earlier one, or to a parent path of an earlier name, is a clash,
            // and the name itself is reported. With prefixes counted, "c", "c", "a.b", "a" reports
            // "c" and then "a", but not "a.b".
            if(seenNames.contains(name) || prefixSet.contains(name)){
                duplicateNames.add(name);
            }else{
                seenNames.add(name);
                if(includePrefixes){
                    Set<String> prefixes = splitPrefixes(name);
                    if(prefixes.stream().anyMatch(seenNames::contains)){
                        duplicateNames.add(name);
                    }else {
                        prefixSet.addAll(prefixes);
                    }
                }
            }
        });
        return duplicateNames;
    }

    /**
     * Validates a collection of names, throwing if any name is invalid.
     * @param names The names to check
     * @throws InvalidNameException If any name doesn't meet the criteria of this builder
     */
    public void validateNames(Collection<String> names) throws InvalidNameException {
        // Working on a copy leaves the caller's collection untouched; a name that fails one rule
        // is removed from the copy, so no later check sees it.
        Collection<String> modifiedNames = new ArrayList<>(names);
        boolean flat = options.isSplitPaths();
        List<String> invalidStarting = modifiedNames.stream().filter(n -> n.startsWith("$"))
                .collect(Collectors.toList());
        modifiedNames.removeAll(invalidStarting);
        List<String> invalidSimple = Collections.emptyList(), invalidDotSeperated = Collections.emptyList();
        // Numeric detection without split paths: only numeric parts may follow a dot, as in
        // "list.0".
        if(useNumericDetection && !flat) {
            invalidSimple = modifiedNames.stream().filter(n -> !simpleNamePattern.matcher(n).find())
                    .collect(Collectors.toList());
            modifiedNames.removeAll(invalidSimple);
        }else if(!flat){
            invalidDotSeperated = modifiedNames.stream().filter(n -> n.contains(".")).collect(Collectors.toList());
            modifiedNames.removeAll(invalidDotSeperated);
        }else {
            modifiedNames.stream().filter(n -> !identifierPathPattern.matcher(n).find())
                    .forEach(invalidStarting::add); // Doesn't matter if we reuse this list
            modifiedNames.removeAll(invalidStarting);
        }
        // Prefix clashes count when paths are split or numeric parts are grouped.
        Set<String> duplicateNames = findDuplicates(modifiedNames.stream(), options.isSplitPaths() || useNumericDetection);
        modifiedNames.removeAll(duplicateNames);
        // All four groups are collected before throwing, so one exception reports every problem.
        if(!Stream.of(invalidStarting, invalidSimple, invalidDotSeperated, duplicateNames).allMatch(Collection::isEmpty))
            throw new InvalidNameException(invalidStarting, invalidDotSeperated, invalidSimple, duplicateNames);
    }

    public DocumentAttribute toDocument(List<DocumentNode> nodes){
        // Only when paths are split or numeric parts are grouped can buildTree produce anything
        // but a flat level.
        if(options.isSplitPaths() || useNumericDetection) {
            try {
                DocumentAttribute d = new DocumentAttribute();
                // The built container is not kept; only its children are moved onto the new
                // document.
                buildTree(nodes).getChildren().forEach(d::addChild);
                return d;
            }catch (NoSuchElementException ignored){}
        }
        // Fallback: the nodes go directly onto the document, in list order.
        DocumentAttribute d = new DocumentAttribute();
        nodes.forEach(d::addChild);
        return d;
    }

    protected ContainerNode buildTree(List<DocumentNode> nodes) throws NoSuchElementException {
        Map<String, DocumentNode> current = new LinkedHashMap<>(nodes.size());
        // Lists are created on the first get for each prefix, and the LinkedHashMaps keep names
        // and prefixes in first-seen order.
        Map<String, List<DocumentNode>> arrays = new MultiValueMap<>(new LinkedHashMap<>(), prefix -> new ArrayList<>());
        for (DocumentNode mn : nodes) {
            Matcher m = firstSegmentPattern.matcher(mn.getName());
            // Names without a dot stay on this level under their full name.
            if (m.find()) {
                String prefixKey = m.group(1);
                String newName = m.group(2);
                // A dotted name is grouped only when paths are split, or when numeric detection is
                // on and the rest after the first dot is numeric; with detection only, "a.b" stays
                // whole, while "list.0" goes into group "list" as "0".
                if (!options.isSplitPaths() && (!useNumericDetection || !isNumericKey(newName))) {
                    current.put(mn.getName(), mn);
                    continue;
                }
                // The node is renamed to the rest of its path before the recursive call sees it.
                mn.setName(newName);
                arrays.get(prefixKey).add(mn);
            } else {
                current.put(mn.getName(), mn);
            }
        }
        // Each group is built recursively: with detection only, "a.0.1" reaches group "a" as
        // "0.1", which groups again under "0" as "1", so "a" becomes a list whose element 0 is a
        // one-item list.
        for (Map.Entry<String, List<DocumentNode>> metaEntry : arrays.entrySet()) {
            String name = metaEntry.getKey();
            List<DocumentNode> list = metaEntry.getValue();
            if (options.isSplitPaths() || useNumericDetection) {
                ContainerNode child;
                try {
                    child = buildTree(list);
                    // Elements need numeric detection, nested messages need split paths
                    if (!useNumericDetection && child instanceof DocumentElement || !options.isSplitPaths() && child instanceof MessageNode)
                        throw new NoSuchElementException();
                } catch (NoSuchElementException ex) {
                    // The entries cannot be grouped, so they keep their full names on this level
                    list.forEach(mn -> {
                        // Restores the stripped prefix, so "0" in group "list" becomes "list.0"
                        // again.
                        mn.setName(name + "." + mn.getName());
                        current.put(mn.getName(), mn);
                    });
                    continue;
                }
                // The group's container takes the prefix as its name, such as "list".
                child.setName(name);
                current.put(name, child);
            }else{
                list.forEach(mn -> {
                    mn.setName(name + "." + mn.getName());
                    current.put(mn.getName(), mn);
                });
            }
        }
        // allMatch is true when there are no keys, so with numeric detection an empty node list
        // yields an empty DocumentElement.
        if (useNumericDetection && current.keySet().stream().allMatch(NameTreeBuilder::isNumericKey)) {
            Map<Integer, DocumentNode> mt = new HashMap<>();
            // Keys are parsed to list indexes; the element itself gets an empty name, which the
            // caller sets.
            current.values().forEach(mn -> mt.put(Integer.parseInt(mn.getName()), mn));
            DocumentElement metaElement = new DocumentElement("");
            switch(options.getNumberingMode()){
                // SQUASH closes gaps: indexes 0 and 2 become positions 0 and 1.
                case SQUASH -> mt.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).map(Map.Entry::getValue).forEach(metaElement::addElement);
                // EXACT fills gaps with NULL nodes: indexes 0 and 2 give node 0, a NULL node, then
                // node 2; the loop ends once every parsed index has been removed.
                case EXACT -> {
                    int loop = 0;
                    while (!mt.isEmpty()) {
                        DocumentNode child = mt.remove(loop++);
                        if (child == null) {
                            child = new DocumentNode("", FieldType.NULL, null);
                        }
                        metaElement.addElement(child);
                    }
                }
                // REMOVE_EMPTY orders the nodes as SQUASH does and also drops nodes without a
                // value.
                case REMOVE_EMPTY -> mt.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).map(Map.Entry::getValue)
                        .filter(DocumentNode::hasValue).forEach(metaElement::addElement);
                default -> throw new NoSuchElementException();
            }
            return metaElement;
        } else {
            // Any non-numeric key makes this level a MessageNode, with its children in first-seen
            // order.
            MessageNode metaMessage = new MessageNode("");
            current.values().forEach(metaMessage::addChild);
            return metaMessage;
        }
    }

}
