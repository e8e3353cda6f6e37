/*
 * Models one masking job entry: source and target collection references, an optional masking
 * method, an include flag, options and a UUID. The unit is both observer and change source: each
 * setter notifies observers, and the owning CopyTaskContext is registered at construction, so
 * edits reach it. Changes reported by the masking method come in through onChanged and are passed
 * on. toMap and fromMap convert to a versioned map, and copy round-trips through them.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.options.MaskingOptions;
import app.utils.ChangeObserver;
import app.utils.ChangeSource;
import app.utils.NameValidator;
import app.utils.connman.MongoServerConnection;

public class DataMaskingUnit implements ChangeObserver, ChangeSource {

    private UUID id;
    private final CopyTaskContext config;
    CollectionRef source;
    CollectionRef target;
    private MaskingMethod mapping;
    private boolean included;
    private final List<ChangeObserver> observers = new ArrayList<>();
    private final MaskingOptions options = new MaskingOptions();

    /**
     * Registers the owning context first, then notifies it while source, target and id are still
     * null, so that observer must cope with a half-built unit.
     */
    private DataMaskingUnit(CopyTaskContext taskConfig) {
        config = taskConfig;
        included = true;
        addObserver(config);
        notifyObservers();
        generateId();
    }

    /**
     * The first name argument is the database and the second the collection, as in fromMap; the
     * target keeps the database and appends "_masked", e.g. ("sales","orders") gives target
     * collection orders_masked in sales on the task's target connection.
     */
    private DataMaskingUnit(CopyTaskContext taskConfig, String c, String d) {
        this(taskConfig);
        setSource(new CollectionRef(c, d, taskConfig.sourceConnection));
        setTarget(new CollectionRef(c, d + "_masked", taskConfig.targetConnection));
    }

    public static DataMaskingUnit create(CopyTaskContext taskConfig, String t1, String t2) {
        return new DataMaskingUnit(taskConfig, t1, t2);
    }

    public void setSource(CollectionRef source) {
        this.source = source;
        notifyObservers();
    }

    public void setTarget(CollectionRef target) {
        this.target = target;
        notifyObservers();
    }

    public CollectionRef getSource() {
        return source;
    }

    public CollectionRef getTarget() {
        return target;
    }

    public MaskingMethod getMapping() {
        return mapping;
    }

    /**
     * Moves this unit's observer registration from the old method to the new one, so only the
     * current method's changes reach onChanged; null throws NullPointerException.
     */
    public void setMapping(@Nonnull MaskingMethod mapping) {
        Objects.requireNonNull(mapping, "The data masking mapping must not be null");
        if (this.mapping != null) {
            this.mapping.removeObserver(this);
        }
        this.mapping = mapping;
        mapping.addObserver(this);
        notifyObservers();
    }

    public void clearMapping() {
        if (mapping != null) {
            mapping.removeObserver(this);
        }
        this.mapping = null;
        notifyObservers();
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
        notifyObservers();
    }

    public CopyTaskContext getConfig() {
        return config;
    }

    /**
     * Collects every problem instead of stopping at the first; an empty list means the unit
     * passed. Source and target must be set, or the name lookups throw. Order is fixed: mapping,
     * source names, source conflict, target database, target names, target conflict.
     */
    public List validate(MongoServerConnection sourceConnection, MongoServerConnection targetConnection) {
        List<MaskingProblem> docs = new ArrayList<>();
        if (mapping == null)
            docs.add(new MaskingProblem("No root configuration found", "No root configuration found. Every data masking unit must have a root configuration"));

        for (String str: NameValidator.validateDatabaseName(source.getDatabase())) {
            docs.add(new MaskingProblem("Invalid MongoDB database name", str));
        }

        for (String str: NameValidator.validateCollectionName(source.getCollection())) {
            docs.add(new MaskingProblem("Invalid MongoDB source collection name", str));
        }

        NameValidator.findCollectionConflict(sourceConnection, source.getDatabase(), source.getCollection()).
                ifPresent((str) -> {
                    docs.add(new MaskingProblem("Invalid collection name", str));
                });

        // The target database is checked only for blankness, not against the naming rules applied
        // to the source.
        if (StringUtils.isBlank(target.getDatabase())) {
            docs.add(new MaskingProblem("No target database name specified", "No MongoDB database target has been specified for the data masking unit"));
        }

        for (String str: NameValidator.validateCollectionName(target.getCollection())) {
            docs.add(new MaskingProblem("Invalid MongoDB target collection name", str));
        }

        NameValidator.findCollectionConflict(targetConnection, target.getDatabase(), target.getCollection()).
                ifPresent((str) -> {
                    docs.add(new MaskingProblem("Invalid MongoDB target collection name", str));
                });
        return docs;
    }

   /**
    * Only names are compared, not connection ids. A null source database or collection gives
    * false; a null target name fails equals.
    */
   public boolean isMirrored() {
        String sourceCollection = this.source.getCollection();
        String sourceDatabase = this.source.getDatabase();
        String targetCollection = this.target.getCollection();
        String targetDatabase = this.target.getDatabase();

        if (sourceDatabase == null || sourceCollection == null) {
            return false;
        }
        return sourceCollection.equals(targetCollection) && sourceDatabase.equals(targetDatabase) && this.config.isMirroredAllowed();
    }

    public MaskingOptions getOptions() {
        return options;
    }

    /**
     * Round-trips through toMap and fromMap, so the copy keeps this id and gets a mapping rebuilt
     * from its map, but a new MaskingOptions object.
     */
    public DataMaskingUnit copy() {
        return fromMap(config, toMap());
    }

    /**
     * Writes format version 2; the mapping key is left out when no mapping is set, and fromMap
     * handles its absence the same way.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version", 2);
        map.put("isIncludedInJob", included);
        map.put("sourceDatabase", this.source.getDatabase());
        map.put("sourceCollection", this.source.getCollection());
        map.put("sourceConnectionId", this.source.getConnectionId());
        map.put("targetDatabase", this.target.getDatabase());
        map.put("targetCollection", this.target.getCollection());
        map.put("targetConnectionId", this.target.getConnectionId());
        if (mapping != null) {
            map.put("mongoDMMapping", mapping.toMap());
        }
        map.put("_id", id.toString());
        return map;
    }

    public static DataMaskingUnit fromMap(CopyTaskContext taskConfig, Map map) {
        // A missing version fails on unboxing with NullPointerException; versions above 2 are
        // refused.
        int j = (Integer)map.get("version");
        if (j > 2) {
            throw new UnsupportedOperationException();
        }

        DataMaskingUnit q = new DataMaskingUnit(taskConfig);
        // Maps older than version 2 carry no _id, so they keep a random id instead of reading one
        // below.
        if (j < 2) {
            q.generateId();
        }

        // An absent flag leaves the constructor's default of true.
        Boolean included = (Boolean) map.get("isIncludedInJob");
        if (included != null) {
            q.included = included;
        }

        q.setSource(new CollectionRef((String) map.get("sourceDatabase"), (String) map.get("sourceCollection"), (UUID) map.get("sourceConnectionId")));
        q.setTarget(new CollectionRef((String) map.get("targetDatabase"), (String) map.get("targetCollection"), (UUID) map.get("targetConnectionId")));

        Map map1 = (Map) map.get("mongoDMMapping");
        if (map1 != null) {
            // Assigned directly rather than through setMapping, so no notification fires; a map
            // that fails to parse is only logged and leaves the unit without a mapping.
            try {
                q.mapping = MaskingMethod.fromMap(map1);
                q.mapping.addObserver(q);
            } catch (Exception e) {
                Logger.error(e,"Failed to deserialize 'mongoDMMapping': ");
            }
        }
        if (j >= 2) {
            try {
                // A missing or malformed _id is logged and replaced by a new random UUID.
                q.id = UUID.fromString((String) map.get("_id"));
            } catch (Exception e) {
                Logger.error(e, "Could not retrieve _id of the unit, generating a new one");
                q.generateId();
            }
        }

        return q;
    }

    @Override
    public void onChanged(Object source) {
        // A change from a different MaskingMethod makes it this unit's mapping; setMapping
        // notifies once and the line below again, while changes from the current mapping notify
        // once.
        if ((source instanceof MaskingMethod) && (source != mapping)) {
            setMapping((MaskingMethod)source);
        }

        notifyObservers();
    }

    @Override
    public void addObserver(ChangeObserver q) {
        Objects.requireNonNull(q, "Cannot add observer: observer is null");
        // Keeps each observer registered once, so repeated registration still yields one callback
        // per change.
        if (observers.contains(q)) {
            return;
        }

        observers.add(q);
    }

    @Override
    public void removeObserver(ChangeObserver q) {
        Objects.requireNonNull(q, "Cannot remove observer: observer is null");
        observers.remove(q);
    }

    @Override
    public void notifyObservers() {
        for (ChangeObserver q : observers) {
            q.onChanged(this);
        }
    }

    public UUID getId() {
        return id;
    }

    private void generateId() {
        id = UUID.randomUUID();
    }
}
