/*
 * Builds the full AI Helper prompt by joining, in this order: the system prompt, the session's
 * active-context description and schema prompt, the active tab's context when a tab is present,
 * and two fixed policy texts. The policies always come last, after all context.
 */
package t3.eldanex.gui.chatGPT.context;

final class PromptAssembler {
    private final SchemaScanner sessionState;
    private final AiHelpSection activeTab;

    PromptAssembler(SchemaScanner sessionState, AiHelpSection activeTab) {
        this.sessionState = sessionState;
        this.activeTab = activeTab;
    }

    String buildPrompt() {
        // A null active tab adds nothing, so the policies follow the schema prompt directly.
        return eldanex.gui.chatGPT.AiHelperUtils.getSystemPrompt(GlobalAiHelpComposite.class)
                + sessionState.describeActiveContext()
                + sessionState.buildSchemaPrompt()
                + (null == activeTab ? "" : activeTab.buildContext())
                + ambiguityPolicy()
                + queryFormatPolicy();
    }

    private static String ambiguityPolicy() {
        // The two empty lines at the start of the text block put a blank line before the policy.
        // Each trailing backslash joins source lines into one paragraph, and the last one stops a
        // final newline.
        return """


                Ambiguity policy: If the user's question references a collection, database, or tab whose identity is unclear \
                or could match more than one of the attached items (or none of them), do NOT guess and do NOT proceed with any query. \
                Instead, respond with exactly one short sentence asking the user to clarify by attaching the collection — phrase it as: \
                "Please type @ and add the collection you mean to the context."\
                """;
    }

    /**
     * Uses the same text-block layout as the ambiguity policy; the examples give the model one
     * copyable statement form per operation and ask for a fenced javascript block.
     */
    private static String queryFormatPolicy() {
        return """


                Query format policy: Whenever you report a query that was executed or that the user could run, ALWAYS render it \
                as a directly executable MongoDB shell statement using db.getCollection("<collectionName>") syntax — never as a \
                JSON object of filter/projection/sort/limit fields, never as pseudocode, and never split across keys. \
                Examples: find:      db.getCollection("users").find({last: "Hunter"}, {email: 1, _id: 0}).sort({_id: -1}).limit(1); \
                count:     db.getCollection("users").countDocuments({status: "active"}); aggregate: db.getCollection("orders").aggregate([{$match: {status: "shipped"}}, {$group: {_id: "$userId", total: {$sum: "$amount"}}}]); \
                update:    db.getCollection("users").updateOne({_id: ObjectId("...")}, {$set: {active: true}}); \
                delete:    db.getCollection("users").deleteMany({status: "banned"}); insert:    db.getCollection("users").insertOne({name: "Ada", email: "ada@example.com"}); \
                Place the statement inside a fenced ```javascript code block so the user can copy-and-run it.\
                """;
    }
}
