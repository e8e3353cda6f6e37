/*
 * Enumerates the aggregation stage operators the editors offer, one constant per operator. Each
 * constant carries the operator as it is written in a stage document, with its leading dollar
 * sign, and a one-sentence definition. Both values are fixed at construction and only read back
 * through the two getters, so the list and its texts change only by editing the constants.
 */
package t3.eldanex.gui.query;

/**
 * The aggregation pipeline stages the editors know, each with its operator name and a one-line
 * definition for completion and help.
 */
public enum OperatorInfo {
	/**
	 * Constants are in alphabetical order of their operator names, so values() and ordinal()
	 * follow that order and a new operator placed elsewhere breaks it; each constant name is its
	 * operator upper-cased without the dollar sign, for example BUCKETAUTO for $bucketAuto.
	 */
	ADDFIELDS("$addFields", "Adds new fields to documents."),
	BUCKET("$bucket", "Categorizes incoming documents into groups, called buckets, based on a specified expression and bucket boundaries."),
	BUCKETAUTO("$bucketAuto", "Categorizes incoming documents into a specific number of groups, called buckets, based on a specified expression. Bucket boundaries are automatically determined."),
	COLLSTATS("$collStats", "Returns statistics regarding a collection or view."),
	COUNT("$count", "Returns a count of the number of documents at this stage of the aggregation pipeline."),
	CURRENTOP("$currentOp", "Returns information on active and/or dormant operations for the MongoDB deployment."),
	DENSIFY("$densify", "Creates new documents in a sequence of documents where certain values in a field are missing."),
	DOCUMENTS("$documents", "Returns literal documents from input expressions."),
	FACET("$facet", "Processes multiple aggregation pipelines within a single stage on the same set of input documents."),
	FILL("$fill", "Populates null and missing field values within documents."),
	GEONEAR("$geoNear", "Returns an ordered stream of documents based on the proximity to a geospatial point."),
	GRAPHLOOKUP("$graphLookup", "Performs a recursive search on a collection."),
	GROUP("$group", "Groups input documents by a specified identifier expression and applies the accumulator expression(s) to each group."),
	INDEXSTATS("$indexStats", "Returns statistics regarding the use of each index for the collection."),
	LIMIT("$limit", "Passes the first n documents unmodified to the pipeline where n is the specified limit."),
	LISTLOCALSESSIONS("$listLocalSessions", "Lists all active sessions recently in use on the currently connected mongos or mongod instance."),
	LISTSAMPLEDQUERIES("$listSampledQueries", "Lists sampled queries for all collections or a specific collection."),
	/**
	 * This definition, like those of SEARCH and VECTORSEARCH, refers to Atlas; the enum marks such
	 * stages in no other way.
	 */
	LISTSEARCHINDEXES("$listSearchIndexes", "Returns information about existing Atlas Search indexes on a specified collection."),
	LISTSESSIONS("$listSessions", "Lists all sessions that have been active long enough to propagate to the system.sessions collection."),
	LOOKUP("$lookup", "Performs a left outer join to another collection in the same database."),
	MATCH("$match", "Filters the document stream to allow only matching documents to pass unmodified into the next pipeline stage."),
	/**
	 * MERGE and OUT share one definition, and a pipeline ending in either of them is what
	 * ExportTarget treats as writing to a collection, so running it gives no documents to show.
	 */
	MERGE("$merge", "Writes the resulting documents of the aggregation pipeline to a collection. It must be the last stage in the pipeline."),
	OUT("$out", "Writes the resulting documents of the aggregation pipeline to a collection. It must be the last stage in the pipeline."),
	PLANCACHESTATS("$planCacheStats", "Returns plan cache information for a collection."),
	PROJECT("$project", "Reshapes each document in the stream, such as by adding new fields or removing existing fields."),
	REDACT("$redact", "Reshapes each document in the stream by restricting the content for each document based on information stored in the documents themselves."),
	REPLACEROOT("$replaceRoot", "Replaces a document with the specified embedded document."),
	/**
	 * REPLACEWITH and SET are aliases kept as constants of their own, so both spellings appear in
	 * values(), each with a definition naming the operator it stands for.
	 */
	REPLACEWITH("$replaceWith", "Replaces a document with the specified embedded document. Alias for $replaceRoot."),
	SAMPLE("$sample", "Randomly selects the specified number of documents from its input."),
	SEARCH("$search", "Performs a full-text search of the field or fields in an Atlas collection."),
	SET("$set", "Adds new fields to documents. Alias for $addFields."),
	SETWINDOWFIELDS("$setWindowFields", "Groups documents into windows and applies one or more operators to the documents in each window."),
	SKIP("$skip", "Skips the first n documents where n is the specified skip number and passes the remaining documents unmodified to the pipeline."),
	SORT("$sort", "Reorders the document stream by a specified sort key."),
	SORTBYCOUNT("$sortByCount", "Groups incoming documents based on the value of a specified expression, then computes the count of documents in each distinct group."),
	UNIONWITH("$unionWith", "Performs a union of two collections."),
	UNSET("$unset", "Removes or excludes fields from documents."),
	UNWIND("$unwind", "Deconstructs an array field from the input documents to output a document for each element."),
	VECTORSEARCH("$vectorSearch", "Performs an approximate nearest neighbor search on a vector in the specified field of an Atlas collection.");

	/**
	 * The operator with its leading dollar sign, in the same form AggregationStage keeps, such as
	 * "$match".
	 */
	private final String operatorName;
	private final String definition;

	OperatorInfo(String operatorName, String definition) {
		this.operatorName = operatorName;
		this.definition = definition;
	}

	/**
	 * Enum valueOf takes the constant name, not this string, so valueOf("$match") fails; finding
	 * the constant for an operator means comparing against this value.
	 */
	public String getOperatorName() {
		return operatorName;
	}

	public String getDefinition() {
		return definition;
	}
}
