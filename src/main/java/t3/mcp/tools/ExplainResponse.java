package t3.mcp.tools;

import org.bson.Document;

import t3.mcp.mongo.ExplainSummary;
import t3.utils.explain.ExplainResult;

/**
 * What the explain_query response is built from.
 */
record ExplainResponse(ExplainQueryRequest request, ExplainResult result, Document filter, ExplainSummary summary) {
}
