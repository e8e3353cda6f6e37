package t3.utils.explain;

import org.bson.Document;

/**
 * The document an explain command returned, with its plan as a stage tree: the executed stages
 * when execution statistics were asked for, else the winning plan.
 */
public final class ExplainResult {

    private final Document document;
    private final PlanStage root;

    public ExplainResult(Document document) {
        this.document = document;
        this.root = buildRoot(document);
    }

    private static PlanStage buildRoot(Document document) {
        Document stats = document.get("executionStats", Document.class);
        // Missing or non-document stages fall back to the planner's winning plan.
        if (stats != null && stats.get("executionStages") instanceof Document stages) {
            Object time = stats.get("executionTimeMillis");
            // The measured time goes to the root only. Without a number, it is -1.
            return new PlanStage(stages, time instanceof Number number ? number.longValue() : -1);
        }
        Document planner = document.get("queryPlanner", Document.class);
        if (planner != null && planner.get("winningPlan") instanceof Document plan) {
            // Newer servers nest the classic plan under queryPlan.
            Document queryPlan = plan.get("queryPlan", Document.class);
            // The plan itself is used when it has no nested queryPlan.
            return new PlanStage(queryPlan != null ? queryPlan : plan, -1);
        }
        // Neither executionStats nor queryPlanner holds a plan.
        return null;
    }

    public Document document() {
        return document;
    }

    /** The plan's first stage, or null when the document has no plan. */
    public PlanStage getRoot() {
        return root;
    }
}
