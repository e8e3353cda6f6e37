package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import app.utils.ChangeObserver;
import app.utils.ChangeSource;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.sqlexport.mapping.TableMapping;
import t3.utils.sqlexport.model.MongoType;
import t3.utils.sqlexport.model.MongoTypeFactory;

/**
 * The masking rules of one collection: the tree of its fields, each with a technique per type.
 * Changes are reported to the observers.
 */
public class MaskingMethod implements ChangeSource {

    /** Map format version written by {@link #toMap()}. */
    private static final int VERSION = 1;

    /**
     * The root group of the tree. Its children are the top-level fields, and each is a
     * MaskingVisitor.
     */
    final GroupNode node;

    private FilterMode filterMode = FilterMode.SHOW_ALL_FIELDS;

    private final List<ChangeObserver> observers = new ArrayList<>();

    public MaskingMethod() {
        this(new GroupNode(NodeKind.VIRTUAL_SUB_FIELDS));
    }

    private MaskingMethod(GroupNode node) {
        this.node = node;
        // Every node must point at this configuration before the first change is reported.
        bind(node);
    }

    /** The columns of a table mapping of sample documents, each type a column was seen with detected and not masked. */
    public MaskingMethod(TableMapping mapping) {
        this();
        for (TableMapping.Column column : mapping.getColumns()) {
            MaskingVisitor field = null;
            // The names of a column are its path from the top level. The first name is taken under
            // the root, and each later name under the field found before it.
            for (String name : column.getNames()) {
                field = field == null ? node.child(name) : field.child(name);
            }
            // Every type the column was seen with gets its own not-masked entry, marked as
            // detected.
            for (MongoType type : column.getTypes()) {
                field.addFieldMasking(FieldMasking.create(type, MaskingType.NOT_MASKED, true));
            }
        }
    }

    /** The fields found in the documents, each type it was seen with marked as detected and not masked. */
    public static MaskingMethod detect(List<? extends DocumentAttribute> documents) {
        MaskingMethod method = new MaskingMethod();
        for (DocumentAttribute document : documents) {
            for (DocumentNode field : document.getChildren()) {
                // Null children are skipped, so a document with holes still yields its other
                // fields.
                if (field != null) {
                    method.addDetected(method.node.child(field.getName()), field);
                }
            }
        }
        return method;
    }

    private void addDetected(MaskingVisitor target, DocumentNode field) {
        target.addFieldMasking(FieldMasking.create(MongoTypeFactory.create(field, false, true), MaskingType.NOT_MASKED, true));
        // The fields of an embedded document get rules of their own; array elements are not
        // masked one by one.
        if (field instanceof ContainerNode && !(field instanceof DocumentElement)) {
            for (DocumentNode child : field.getChildren()) {
                if (child != null) {
                    addDetected(target.child(child.getName()), child);
                }
            }
        }
    }

    /** Takes over the rules of another configuration for the fields both know. */
    public void merge(MaskingMethod rules) {
        for (Object child : rules.node.getChildren()) {
            node.accept((MaskingVisitor) child);
        }
        // The whole tree is bound again, so any node that accept brought in from the other
        // configuration points here.
        bind(node);
        notifyObservers();
    }

    /**
     * Puts in the fields, rules and filter of another configuration as they are there, dropping
     * its own, and reports the change; the other configuration is left empty.
     */
    public void restore(MaskingMethod rules) {
        node.getChildren().clear();
        // The loop runs over a copy, so it does not depend on whether attachTo changes the other
        // list while nodes move over.
        for (Object child : new ArrayList<>(rules.node.getChildren())) {
            node.attachTo((MaskingNode) child);
        }
        // The other configuration ends with no fields, so no node sits in both trees.
        rules.node.getChildren().clear();
        // The filter is taken over together with the fields.
        filterMode = rules.filterMode;
        bind(node);
        notifyObservers();
    }

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        // A null mode throws NullPointerException before any observer is told.
        this.filterMode = Objects.requireNonNull(filterMode);
        notifyObservers();
    }

    /** The top-level fields. */
    public List<MaskingVisitor> getFields() {
        // The list returned is a copy, so changing it does not reorder the tree.
        return new ArrayList<>((List<MaskingVisitor>) node.getChildren());
    }

    /** The field at the dotted path. */
    public Optional<MaskingVisitor> find(String dottedPath) {
        MaskingNode current = node;
        // The path is split on literal dots, so "a.b" looks up field b under field a.
        for (String name : dottedPath.split("\\.")) {
            MaskingNode next = null;
            for (Object child : current.getChildren()) {
                // The loop has no break, so where two children share a name, the last one wins.
                if (child instanceof MaskingVisitor v && v.getName().equals(name)) {
                    next = v;
                }
            }
            if (next == null) {
                return Optional.empty();
            }
            current = next;
        }
        // A path made only of dots, such as "..", splits into no names. That leaves the root
        // current, and the result is empty.
        return current instanceof MaskingVisitor v ? Optional.of(v) : Optional.empty();
    }

    /** Sets the technique of one field masking of this configuration and reports the change. */
    public void setTechnique(FieldMasking fieldMasking, MaskingType technique) {
        fieldMasking.setMasking(technique);
        notifyObservers();
    }

    /** Every field with a masked value, as the rules a masking writer applies. */
    public List getMasks() {
        // The walk goes depth first with parents before their children. The children of an
        // unmasked field are still searched.
        List<MaskingVisitor> masks = new ArrayList<>();
        collect(node, masks);
        return masks;
    }

    private static void collect(MaskingNode parent, List<MaskingVisitor> masks) {
        for (Object child : parent.getChildren()) {
            MaskingVisitor visitor = (MaskingVisitor) child;
            if (visitor.hasMasking()) {
                masks.add(visitor);
            }
            collect(visitor, masks);
        }
    }

    /** The number of masked field types. */
    public int getRuleCount() {
        int count = 0;
        for (Object mask : getMasks()) {
            for (FieldMasking masking : ((MaskingVisitor) mask).getFieldMaskings()) {
                // Each masked, supported type counts once. A field with its string shuffled and
                // its int not masked adds 1.
                count += masking.getMasking() != MaskingType.NOT_MASKED && !masking.isUnsupported() ? 1 : 0;
            }
        }
        return count;
    }

    /** The rules applied in this program while copying, which is all of them. */
    public int getClientSideCount() {
        return getRuleCount();
    }

    public Map toMap() {
        Map map = new HashMap();
        // The version is written so that a later fromMap can refuse a newer format.
        map.put("version", VERSION);
        map.put("filterMode", filterMode.name());
        map.put("fields", node.toMap());
        return map;
    }

    public static MaskingMethod fromMap(Map map) {
        Integer version = (Integer) map.get("version");
        // A map without a version is read as the current format. Only a newer version is refused.
        if (version != null && version > VERSION) {
            throw new UnsupportedOperationException("Masking configuration version " + version + " is newer than this program reads");
        }
        Map fields = (Map) map.get("fields");
        // Missing fields give an empty root. A missing filter mode keeps SHOW_ALL_FIELDS.
        MaskingMethod method = new MaskingMethod(fields == null ? new GroupNode(NodeKind.VIRTUAL_SUB_FIELDS) : GroupNode.fromMap(fields));
        Object mode = map.get("filterMode");
        if (mode != null) {
            // An unknown mode name throws IllegalArgumentException from valueOf.
            method.filterMode = FilterMode.valueOf((String) mode);
        }
        return method;
    }

    /** A copy through the map form, sharing nothing. */
    public MaskingMethod copy() {
        // The copy starts with no observers of its own.
        return fromMap(toMap());
    }

    /** Points every node at this configuration. */
    private void bind(MaskingNode root) {
        root.setMasking(this);
        for (Object child : root.getChildren()) {
            bind((MaskingNode) child);
        }
    }

    @Override
    public void addObserver(ChangeObserver observer) {
        // Adding the same observer twice has no effect, so each change reaches it once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(ChangeObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        // A copy is iterated, so an observer can add or remove observers from onChanged.
        for (ChangeObserver observer : new ArrayList<>(observers)) {
            observer.onChanged(this);
        }
    }
}
