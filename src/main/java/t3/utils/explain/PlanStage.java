package t3.utils.explain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * One stage of an explain plan tree with its counters. Counters the plan does not report are -1.
 */
public class PlanStage {

    private final Document stage;
    private final long executionTimeMillis;
    private final List<PlanStage> children = new ArrayList<>();

    PlanStage(Document stage, long executionTimeMillis) {
        this.stage = stage;
        this.executionTimeMillis = executionTimeMillis;
        // A single input stage becomes the only child.
        Object input = stage.get("inputStage");
        if (input instanceof Document single) {
            // Children carry no measured time.
            children.add(new PlanStage(single, -1));
        }
        // A list of input stages gives one child each. These follow any single input stage.
        Object inputs = stage.get("inputStages");
        if (inputs instanceof List<?> many) {
            for (Object each : many) {
                // List entries that are not documents are skipped.
                if (each instanceof Document child) {
                    children.add(new PlanStage(child, -1));
                }
            }
        }
    }

    public String getStageName() {
        return stage.getString("stage");
    }

    public long getDocsExamined() {
        return counter("docsExamined");
    }

    public long getKeysExamined() {
        return counter("keysExamined");
    }

    public long getReturned() {
        return counter("nReturned");
    }

    /** Measured time of the whole query, known only at the root; -1 elsewhere. */
    public long getExecutionTimeMillis() {
        return executionTimeMillis;
    }

    public long getExecutionTimeEstimate() {
        return counter("executionTimeMillisEstimate");
    }

    public List<PlanStage> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** The stage's own fields as the server reported them (indexName, keyPattern, ...). */
    public Map<String, Object> getStageInfo() {
        // The stage document itself, not a copy, so changes made through it show in this stage.
        return stage;
    }

    private long counter(String key) {
        Object value = stage.get(key);
        // A missing or non-numeric counter gives -1. A fractional one is cut to a whole number.
        return value instanceof Number number ? number.longValue() : -1;
    }
}
