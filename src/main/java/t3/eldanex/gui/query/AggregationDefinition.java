/*
 * Plain holder for one aggregation: the target collection name, its ordered stage list and a raw
 * options map, which the exporter reads to build a script. Only the collection name can be changed
 * after construction.
 */
package t3.eldanex.gui.query;

import java.util.List;
import java.util.Map;

public class AggregationDefinition {
    private String collectionName;
    private List<AggregationStage> stages;
    private Map options;

    public AggregationDefinition (String collectionName,
        List<AggregationStage> stages, Map options) {
        this.collectionName = collectionName;
        this.stages = stages;
        this.options = options;
    }

    public String getCollectionName () {
        return collectionName;
    }

    public List<AggregationStage> getStages () {
        return stages;
    }

    public Map getOptions() {
        return options;
    }

    public void setCollectionName (String collectionName) {
        this.collectionName = collectionName;
    }
}
