package app.utils.completion;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import org.bson.Document;
import t3.eldanex.gui.query.OperatorInfo;
import app.utils.HelpEntry;
import t3.utils.connman.version.ExecutableVersion;
import t3.utils.doc.elements.DocElementType;
import t3.utils.connman.version.ServerVersion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import app.utils.DocLinks;
import app.utils.ServerProduct;
import static t3.utils.connman.version.ExecutableVersion.ofVersion;
import static t3.utils.doc.elements.DocElementType.DESCRIPTION;
import static t3.utils.doc.elements.DocElementType.EXAMPLE;


public class CompletionData {
	
	
	/**
	 * Builds a help document with no link and a single DESCRIPTION element holding the given text.
	 */
	private static Document makeDescription(String text) {
		return buildDocument(
				null,
				DocElementType.DESCRIPTION, text);
	}

	// First element is the link, followed by (DocElementType, String) pairs
	private static Document buildDocument(Object... elements) {
		// The link slot may be null, as makeDescription passes it; the cast then yields null and
		// the document stores a null "link".
		String link = (String) elements[0];

		List elementDocs = new ArrayList();
		// Steps by two from index 1, so elements must hold a link plus whole (type, value) pairs;
		// an odd trailing type throws ArrayIndexOutOfBoundsException at elements[i + 1].
		for (int i = 1; i < elements.length; i+=2) {
			// A value of the wrong class in a pair slot fails here with ClassCastException, and a
			// null type fails on toString below.
			DocElementType type = (DocElementType) elements[i];
			String value = (String) elements[i + 1];
			elementDocs.add(new Document()
				.append("type", type.toString())
				.append("value", value));
		}
		return new Document()
				.append("link", link)
				.append("elements", elementDocs);
		
	}

	private static HelpEntry operatorEntry(OperatorInfo oi) {
		return new HelpEntry(oi.getOperatorName(), "operator", makeDescription(oi.getDefinition()));
	}

	
	/**
	 * Entries with a null first bound in versionRange have no lower limit; the rest carry no range
	 * at all.
	 */
	public static final ImmutableList<HelpEntry> shellHelpers = ImmutableList.of(
			new HelpEntry("help","shell-helper", ""),
			new HelpEntry("show ", "shell-helper", ""),
			new HelpEntry("it", "shell-helper", ""),
			new HelpEntry("exit", "shell-helper", ""),
			new HelpEntry("help admin", "shell-helper", ""),
			new HelpEntry("help connect", "shell-helper", ""),
			new HelpEntry("help keys", "shell-helper", ""),
			new HelpEntry("help misc", "shell-helper", ""),
			new HelpEntry("help mr", "shell-helper", ""),
			new HelpEntry("show databases", "shell-helper", ""),
			new HelpEntry("show dbs", "shell-helper", ""),
			new HelpEntry("show collections", "shell-helper", ""),
			new HelpEntry("show users", "shell-helper", "").versionRange(null, ExecutableVersion.version(0, 3, 1)),
			new HelpEntry("show profile", "shell-helper", "").versionRange(null, ExecutableVersion.version(0, 3, 1)),
			new HelpEntry("show logs", "shell-helper", "").versionRange(null, ExecutableVersion.version(0, 3, 1)),
			new HelpEntry("show log", "shell-helper", "").versionRange(null, ExecutableVersion.version(0, 3, 1)),
			
			new HelpEntry("show roles", "shell-helper", ""),
			new HelpEntry("use <database-name>", "shell-helper", "")
	) ;
	
	/**
	 * The description is the call signature, with a trailing "?" marking an optional argument.
	 */
	public static final ImmutableList<HelpEntry> functionHelpers = ImmutableList.of(
			new HelpEntry("ObjectId", "function", "ObjectId(text?)"),
			new HelpEntry("BinData", "function", "BinData(type, base64)"),
			new HelpEntry("Date", "function", "Date(text?)"),
			new HelpEntry("DBRef", "function", "DBRef(ref, id, db?)"),
			new HelpEntry("Code", "function", "Code(script?)"),
			new HelpEntry("NumberInt", "function", "NumberInt(number?)"),
			new HelpEntry("NumberLong", "function", "NumberLong(number?)"),
			new HelpEntry("NumberDecimal", "function", "NumberDecimal(number?)").versionRange(ExecutableVersion.version(3, 4, 0), null),
			new HelpEntry("Timestamp", "function", "Timestamp(time?, offset?)"),
			new HelpEntry("MinKey", "function", "MinKey()"),
			new HelpEntry("MaxKey", "function", "MaxKey()"),
			new HelpEntry("convertShardKeyToHashed", "function", "convertShardKeyToHashed()").versionRange(ExecutableVersion.version(4, 0, 0), ExecutableVersion.version(1, 6, 1))
			
	);

	/**
	 * Holds the static completion catalog. It has no instance state or behavior, so every consumer
	 * reads the single shared list below.
	 */
    public static final ImmutableList operators = ImmutableList.of(
            // == Query & Projection Operators ==


            new HelpEntry("$eq", "operator", makeDescription(
                    "Matches values that are equal to a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$gt", "operator", makeDescription(
                    "Matches values that are greater than a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$gte", "operator", makeDescription(
                    "Matches values that are greater than or equal to a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$in", "operator", makeDescription(
                    "Matches any of the values specified in an array."))
                    .addTag("find-query-operator"),

            new HelpEntry("$lt", "operator", makeDescription(
                    "Matches values that are less than a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$lte", "operator", makeDescription(
                    "Matches values that are less than or equal to a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$ne", "operator", makeDescription(
                    "Matches all values that are not equal to a specified value."))
                    .addTag("find-query-operator"),

            new HelpEntry("$nin", "operator", makeDescription(
                    "Matches none of the values specified in an array."))
                    .addTag("find-query-operator"),

            new HelpEntry("$and", "operator", makeDescription(
                    "Joins query clauses with a logical AND returns all documents that match the conditions of both clauses."))
                    .addTag("find-query-operator"),

            new HelpEntry("$not", "operator", makeDescription(
                    "Inverts the effect of a query expression and returns documents that do not match the query expression."))
                    .addTag("find-query-operator"),

            new HelpEntry("$nor", "operator", makeDescription(
                    "Joins query clauses with a logical NOR returns all documents that fail to match both clauses."))
                    .addTag("find-query-operator"),

            new HelpEntry("$or", "operator", makeDescription(
                    "Joins query clauses with a logical OR returns all documents that match the conditions of either clause."))
                    .addTag("find-query-operator"),

            new HelpEntry[]{

                    new HelpEntry("$exists", "operator", makeDescription(
                            "Matches documents that have the specified field."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$type", "operator", makeDescription(
                            "Selects documents if a field is of the specified type."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$expr", "operator", makeDescription(
                            "Allows use of aggregation expressions within the query language."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$jsonSchema", "operator", makeDescription(
                            "Validate documents against the given JSON Schema."))
                            .since(ServerVersion.of(3, 6, 0))
                            .addTag("find-query-operator"),

                    new HelpEntry("$mod", "operator", makeDescription(
                            "Performs a modulo operation on the value of a field and selects documents with a specified result."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$regex", "operator", makeDescription(
                            "Selects documents where values match a specified regular expression."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$text", "operator", makeDescription(
                            "Performs text search."))
                            .addTag("find-query-operator"),

                    new HelpEntry("$where", "operator", makeDescription(
                            "Matches documents that satisfy a JavaScript expression."))
                            .addTag("find-query-operator"),

            new HelpEntry("$search", "operator", makeDescription(
                    "A string of terms that MongoDB parses and uses to query the text index.")),

            new HelpEntry("$language", "operator", makeDescription(
                    "The language that determines the list of stop words for the search and the rules for the stemmer and tokenizer.")),

            new HelpEntry("$diacriticSensitive", "operator", makeDescription(
                    "A boolean flag to enable or disable diacritic sensitive search against version 3 text indexes.")),

            new HelpEntry("$caseSensitive", "operator", makeDescription(
                    "A boolean flag to enable or disable case sensitive search.")),


            new HelpEntry("$geoIntersects", "operator", makeDescription(
                    "Selects geometries that intersect with a GeoJSON geometry. The 2dsphere index supports $geoIntersects.")),

            new HelpEntry("$geoWithin", "operator", makeDescription(
                    "Selects geometries within a bounding GeoJSON geometry. The 2dsphere and 2d indexes support $geoWithin.")),

            new HelpEntry("$near", "operator", makeDescription(
                    "Returns geospatial objects in proximity to a point. Requires a geospatial index. The 2dsphere and 2d indexes support $near.")),

            new HelpEntry("$nearSphere", "operator", makeDescription(
                    "Returns geospatial objects in proximity to a point on a sphere. Requires a geospatial index. The 2dsphere and 2d indexes support $nearSphere.")),

            //containment
            new HelpEntry("$all", "operator", makeDescription(
                    "Matches arrays that contain all elements specified in the query."))
                    .addTag("find-query-operator")
                    .addTag("projection-query-operator"),

            new HelpEntry("$elemMatch", "operator", makeDescription(
                    "Selects documents if element in the array field matches all the specified $elemMatch conditions."))
                    .addTag("find-query-operator"),
            new HelpEntry("$size", "operator", makeDescription(
                    "Selects documents if the array field is a specified size."))
                    .addTag("find-query-operator"),

            new HelpEntry("$bitsAllClear", "operator", makeDescription(
                    "Matches numeric or binary values in which a set of bit positions all have a value of 0.")),

            new HelpEntry("$bitsAllSet", "operator", makeDescription(
                    "Matches numeric or binary values in which a set of bit positions all have a value of 1.")),

            new HelpEntry("$bitsAnyClear", "operator", makeDescription(
                    "Matches numeric or binary values in which any bit from a set of bit positions has a value of 0.")),

            new HelpEntry("$bitsAnySet", "operator", makeDescription(
                    "Matches numeric or binary values in which any bit from a set of bit positions has a value of 1.")),

            //projection
            new HelpEntry("$", "operator", makeDescription(
                    "Acts as a placeholder to update or project the first element that matches the query condition."))
                    .addTag("projection-query-operator"),

            new HelpEntry("$elemMatch", "operator", makeDescription(
                    "Projects the first element in an array that matches the specified $elemMatch condition."))
                    .addTag("projection-query-operator"),

            new HelpEntry("$meta", "operator", makeDescription(
                    "Projects the document's score assigned during $text operation."))
                    .addTag("projection-query-operator"),


            new HelpEntry("$slice", "operator", makeDescription(
                    "Limits the number of elements projected from an array. Supports skip and limit slices."))
                    .addTag("projection-query-operator"),


            //misc

            new HelpEntry("$comment", "operator", makeDescription(
                    "Adds a comment to a query predicate.")),

            new HelpEntry("$rand", "operator", makeDescription(
                    "Generates a random float between 0 and 1.")).since(ServerVersion.of(5, 0, 0)),

            // == Update Operators ==

            // 1. Fields

            new HelpEntry("$currentDate", "operator", makeDescription(
                    "Sets the value of a field to current date, either as a Date or a Timestamp.")),

            new HelpEntry("$inc", "operator", makeDescription(
                    "Increments the value of the field by the specified amount.")),

            new HelpEntry("$min", "operator", makeDescription(
                    "Only updates the field if the specified value is less than the existing field value.")),

            new HelpEntry("$max", "operator", makeDescription(
                    "Only updates the field if the specified value is greater than the existing field value.")),

            new HelpEntry("$mul", "operator", makeDescription(
                    "Multiplies the value of the field by the specified amount.")),

            new HelpEntry("$rename", "operator", makeDescription(
                    "Renames a field.")),

            new HelpEntry("$set", "operator", makeDescription(
                    "Sets the value of a field in a document.")),


            new HelpEntry("$setOnInsert", "operator", makeDescription(
                    "Sets the value of a field if an update results in an insert of a document. Has no effect on update operations that modify existing documents.")),

            new HelpEntry("$unset", "operator", makeDescription(
                    "Removes the specified field from a document.")),

            // 2. Array

            new HelpEntry("$[]", "operator", makeDescription(
                    "Acts as a placeholder to update all elements in an array for the documents that match the query condition.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$[<identifier>]", "operator", makeDescription(
                    "Acts as a placeholder to update all elements that match the arrayFilters condition for the documents that match the query condition.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$addToSet", "operator", makeDescription(
                    "Adds elements to an array only if they do not already exist in the set.")),

            new HelpEntry("$pop", "operator", makeDescription(
                    "Removes the first or last item of an array.")),

            new HelpEntry("$pull", "operator", makeDescription(
                    "Removes all array elements that match a specified query.")),

            new HelpEntry("$push", "operator", makeDescription(
                    "Adds an item to an array.")),

            new HelpEntry("$pullAll", "operator", makeDescription(
                    "Removes all matching values from an array.")),

            new HelpEntry("$sortArray", "operator", makeDescription(
                    "Sorts an array based on its elements. The sort order is user specified.")).since(ServerVersion.of(5, 2, 0)),

            // 2 b. Modifiers to Array

            new HelpEntry("$each", "operator", makeDescription(
                    "Modifies the $push and $addToSet operators to append multiple items for array updates.")),

            new HelpEntry("$position", "operator", makeDescription(
                    "Modifies the $push operator to specify the position in the array to add elements.")),

            new HelpEntry("$slice", "operator", makeDescription(
                    "Modifies the $push operator to limit the size of updated arrays.")),

            new HelpEntry("$sort", "operator", makeDescription(
                    "Modifies the $push operator to reorder documents stored in an array.")),


            // 3. Specific

            new HelpEntry("$bit", "operator", makeDescription(
                    "Performs bitwise AND, OR, and XOR updates of integer values.")),

            new HelpEntry("$isolated", "operator", makeDescription(
                    "Prevents a write operation that affects multiple documents from yielding to other reads or writes once the first document is written.")),


            // == Aggregation Operators ==

            // 1. Stages

            operatorEntry(OperatorInfo.ADDFIELDS),
            operatorEntry(OperatorInfo.BUCKET),
            operatorEntry(OperatorInfo.BUCKETAUTO),
            operatorEntry(OperatorInfo.COLLSTATS),
            operatorEntry(OperatorInfo.COUNT),
            operatorEntry(OperatorInfo.CURRENTOP),
            operatorEntry(OperatorInfo.DENSIFY),
            operatorEntry(OperatorInfo.DOCUMENTS),
            operatorEntry(OperatorInfo.FACET),
            operatorEntry(OperatorInfo.FILL),
            operatorEntry(OperatorInfo.GEONEAR),
            operatorEntry(OperatorInfo.GRAPHLOOKUP),
            operatorEntry(OperatorInfo.GROUP),
            operatorEntry(OperatorInfo.INDEXSTATS),
            operatorEntry(OperatorInfo.LIMIT),
            operatorEntry(OperatorInfo.LISTLOCALSESSIONS),
            operatorEntry(OperatorInfo.LISTSAMPLEDQUERIES),
            operatorEntry(OperatorInfo.LISTSEARCHINDEXES),
            operatorEntry(OperatorInfo.LISTSESSIONS),
            operatorEntry(OperatorInfo.LOOKUP),
            operatorEntry(OperatorInfo.MATCH),
            operatorEntry(OperatorInfo.MERGE),
            operatorEntry(OperatorInfo.OUT),
            operatorEntry(OperatorInfo.PLANCACHESTATS),
            operatorEntry(OperatorInfo.PROJECT),
            operatorEntry(OperatorInfo.REDACT),
            operatorEntry(OperatorInfo.REPLACEROOT),
            operatorEntry(OperatorInfo.REPLACEWITH),
            operatorEntry(OperatorInfo.SAMPLE),
            operatorEntry(OperatorInfo.SEARCH),
            operatorEntry(OperatorInfo.SET),
            operatorEntry(OperatorInfo.SETWINDOWFIELDS),
            operatorEntry(OperatorInfo.SKIP),
            operatorEntry(OperatorInfo.SORT),
            operatorEntry(OperatorInfo.SORTBYCOUNT),
            operatorEntry(OperatorInfo.UNIONWITH),
            operatorEntry(OperatorInfo.UNSET),
            operatorEntry(OperatorInfo.UNWIND),
            operatorEntry(OperatorInfo.VECTORSEARCH),

            // 2. Pipeline operators

            // 2. a. Arithmetic

            new HelpEntry("$abs", "operator", makeDescription(
                    "Returns the absolute value of a number.")),

            new HelpEntry("$add", "operator", makeDescription(
                    "Adds numbers to return the sum, or adds numbers and a date to return a new date. If adding numbers and a date, treats the numbers as milliseconds. "
                            + "Accepts any number of argument expressions, but at most, one expression can resolve to a date.")),

            new HelpEntry("$ceil", "operator", makeDescription(
                    "Returns the smallest integer greater than or equal to the specified number.")),


            new HelpEntry("$divide", "operator", makeDescription(
                    "Returns the result of dividing the first number by the second. Accepts two argument expressions.")),

            new HelpEntry("$exp", "operator", makeDescription(
                    "Raises e to the specified exponent.")),

            new HelpEntry("$floor", "operator", makeDescription(
                    "Returns the largest integer less than or equal to the specified number.")),

            new HelpEntry("$ln", "operator", makeDescription(
                    "Calculates the natural log of a number.")),

            new HelpEntry("$log", "operator", makeDescription(
                    "Calculates the log of a number in the specified base.")),

            new HelpEntry("$log10", "operator", makeDescription(
                    "Calculates the log base 10 of a number.")),

            new HelpEntry("$mod", "operator", makeDescription(
                    "Returns the remainder of the first number divided by the second. Accepts two argument expressions.")),

            new HelpEntry("$multiply", "operator", makeDescription(
                    "Multiplies numbers to return the product. Accepts any number of argument expressions.")),

            new HelpEntry("$pow", "operator", makeDescription(
                    "Raises a number to the specified exponent.")),

            new HelpEntry("$round", "operator", makeDescription(
                    "Rounds a number to a whole integer or to a specified decimal place.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$sqrt", "operator", makeDescription(
                    "Calculates the square root.")),

            new HelpEntry("$subtract", "operator", makeDescription(
                    "Returns the result of subtracting the second value from the first. "
                            + "If the two values are numbers, return the difference. "
                            + "If the two values are dates, return the difference in milliseconds. "
                            + "If the two values are a date and a number in milliseconds, return the resulting date. "
                            + "Accepts two argument expressions. If the two values are a date and a number, specify the date argument first as it is not meaningful to subtract a date from a number.")),

            new HelpEntry("$trunc", "operator", makeDescription(
                    "Truncates a number to a whole integer or to a specified decimal place.")),


            // 2. b. Arrays

            new HelpEntry("$arrayElemAt", "operator", makeDescription(
                    "Returns the element at the specified array index.")),

            new HelpEntry("$arrayToObject", "operator", makeDescription(
                    "Converts an array of key value pairs to a document.")).since(ServerVersion.of(3, 4, 4)),

            new HelpEntry("$concatArrays", "operator", makeDescription(
                    "Concatenates arrays to return the concatenated array.")),

            new HelpEntry("$filter", "operator", makeDescription(
                    "Selects a subset of the array to return an array with only the elements that match the filter condition.")),

            new HelpEntry("$first", "operator", makeDescription(
                    "Returns the first array element.")),

            new HelpEntry("$in", "operator", makeDescription(
                    "Returns a boolean indicating whether a specified value is in an array.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$indexOfArray", "operator", makeDescription(
                    "Searches an array for an occurrence of a specified value and returns the array index of the first occurrence. If the substring is not found, returns -1.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$isArray", "operator", makeDescription(
                    "Determines if the operand is an array. Returns a boolean.")),

            new HelpEntry("$last", "operator", makeDescription(
                    "Returns the last array element.")),

            new HelpEntry("$map", "operator", makeDescription(
                    "Applies a subexpression to each element of an array and returns the array of resulting values in order. Accepts named parameters.")),

            new HelpEntry("$range", "operator", makeDescription(
                    "Outputs an array containing a sequence of integers according to user-defined inputs.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$reduce", "operator", makeDescription(
                    "Applies an expression to each element in an array and combines them into a single value.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$reverseArray", "operator", makeDescription(
                    "Returns an array with the elements in reverse order.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$size", "operator", makeDescription(
                    "Returns the number of elements in the array. Accepts a single expression as argument.")),

            new HelpEntry("$slice", "operator", makeDescription(
                    "Returns a subset of an array.")),

            new HelpEntry("$zip", "operator", makeDescription(
                    "Merge two arrays together.")).since(ServerVersion.of(3, 4, 0)),


            // 2. c. Booleans

            new HelpEntry("$and", "operator", makeDescription(
                    "Returns true only when all its expressions evaluate to true. Accepts any number of argument expressions.")),

            new HelpEntry("$not", "operator", makeDescription(
                    "Returns the boolean value that is the opposite of its argument expression. Accepts a single argument expression.")),

            new HelpEntry("$or", "operator", makeDescription(
                    "Returns true when any of its expressions evaluates to true. Accepts any number of argument expressions.")),


            // 2. d. Comparison


            new HelpEntry("$cmp", "operator", makeDescription(
                    "Returns 0 if the two values are equivalent, 1 if the first value is greater than the second, and -1 if the first value is less than the second.")),


            new HelpEntry("$eq", "operator", makeDescription(
                    "Returns true if the values are equivalent.")),

            new HelpEntry("$gt", "operator", makeDescription(
                    "Returns true if the first value is greater than the second.")),

            new HelpEntry("$gte", "operator", makeDescription(
                    "Returns true if the first value is greater than or equal to the second.")),

            new HelpEntry("$lt", "operator", makeDescription(
                    "Returns true if the first value is less than the second.")),

            new HelpEntry("$lte", "operator", makeDescription(
                    "Returns true if the first value is less than or equal to the second.")),

            new HelpEntry("$ne", "operator", makeDescription(
                    "Returns true if the values are not equivalent.")),

            // 2. e. Conditional

            new HelpEntry("$cond", "operator", makeDescription(
                    "A ternary operator that evaluates one expression, and depending on the result, returns the value of one of the other two expressions. Accepts either three expressions in an ordered list or three named parameters.")),

            new HelpEntry("$ifNull", "operator", makeDescription(
                    "Returns either the non-null result of the first expression or the result of the second expression if the first expression results in a null result. "
                            + "Null result encompasses instances of undefined values or missing fields. Accepts two expressions as arguments. The result of the second expression can be null."))
                    .until(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$ifNull", "operator", makeDescription(
                    "Evaluates input expressions for null values and returns:\n\n" +
                            "* The first non-null input expression value found.\n" +
                            "* Or a replacement expression value if all input expressions evaluate to null. \n\n" +
                            "Null result encompasses instances of undefined values or missing fields. " +
                            "Accepts multiple input expressions as arguments before a replacement expression."))
                    .since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$switch", "operator", makeDescription(
                    "Evaluates a series of case expressions. When it finds an expression which evaluates to true, $switch executes a specified expression and breaks out of the control flow.")).since(ServerVersion.of(3, 4, 0)),

            // 2. f. Custom aggregation
            new HelpEntry("$function", "operator", makeDescription(
                    "Defines a custom function.")).since(ServerVersion.of(4, 4, 0)),


            // 2. g. Data size

            new HelpEntry("$binarySize", "operator", makeDescription(
                    "Returns the size of a given string or binary data value's content in bytes.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$bsonSize", "operator", makeDescription(
                    "Returns the size in bytes of a given document (i.e. bsontype Object) when encoded as BSON.")).since(ServerVersion.of(4, 4, 0)),

            // 2. h. Date

            new HelpEntry("$dateAdd", "operator", makeDescription(
                    "Adds a number of time units to a date object.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$dateDiff", "operator", makeDescription(
                    "Returns the difference between two dates.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$dateFromParts", "operator", makeDescription(
                    "Constructs a BSON Date object given the date's constituent parts.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$dateFromString", "operator", makeDescription(
                    "Converts a date/time string to a date object.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$dateSubtract", "operator", makeDescription(
                    "Subtracts a number of time units from a date object.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$dateToParts", "operator", makeDescription(
                    "Returns a document containing the constituent parts of a date.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$dateToString", "operator", makeDescription(
                    "Returns the date as a formatted string.")),

            new HelpEntry("$dateTrunc", "operator", makeDescription(
                    "Truncates a date.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$dayOfMonth", "operator", makeDescription(
                    "Returns the day of the month for a date as a number between 1 and 31.")),

            new HelpEntry("$dayOfWeek", "operator", makeDescription(
                    "Returns the day of the week for a date as a number between 1 (Sunday) and 7 (Saturday).")),

            new HelpEntry("$dayOfYear", "operator", makeDescription(
                    "Returns the day of the year for a date as a number between 1 and 366 (leap year).")),


            new HelpEntry("$hour", "operator", makeDescription(
                    "Returns the hour for a date as a number between 0 and 23.")),

            new HelpEntry("$isoDayOfWeek", "operator", makeDescription(
                    "Returns the weekday number in ISO 8601 format, ranging from 1 (for Monday) to 7 (for Sunday).")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$isoWeek", "operator", makeDescription(
                    "Returns the week number in ISO 8601 format, ranging from 1 to 53. Week numbers start at 1 with the week (Monday through Sunday) that contains the year's first Thursday.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$isoWeekYear", "operator", makeDescription(
                    "Returns the year number in ISO 8601 format. The year starts with the Monday of week 1 (ISO 8601) and ends with the Sunday of the last week (ISO 8601).")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$millisecond", "operator", makeDescription(
                    "Returns the milliseconds of a date as a number between 0 and 999.")),

            new HelpEntry("$minute", "operator", makeDescription(
                    "Returns the minute for a date as a number between 0 and 59.")),

            new HelpEntry("$month", "operator", makeDescription(
                    "Returns the month for a date as a number between 1 (January) and 12 (December).")),

            new HelpEntry("$second", "operator", makeDescription(
                    "Returns the seconds for a date as a number between 0 and 60 (leap seconds).")),

            new HelpEntry("$toDate", "operator", makeDescription(
                    "Converts value to a Date.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$week", "operator", makeDescription(
                    "Returns the week number for a date as a number between 0 (the partial week that precedes the first Sunday of the year) and 53 (leap year).")),

            new HelpEntry("$year", "operator", makeDescription(
                    "Returns the year for a date as a number (e.g. 2014).")),


            // 2. i. Literal

            new HelpEntry("$literal", "operator", makeDescription(
                    "Returns a value without parsing. Use for values that the aggregation pipeline may interpret as an expression.")),

            // 2. j. Miscellaneous

            new HelpEntry("$getField", "operator", makeDescription(
                    "Returns the value of a specified field from a document. "
                            + "You can use $getField to retrieve the value of fields with names that contain periods (.) or start with dollar signs ($).")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$sampleRate", "operator", makeDescription(
                    "Randomly select documents at a given rate. "
                            + "Although the exact number of documents selected varies on each run, "
                            + "the quantity chosen approximates the sample rate expressed as a percentage of the total number of documents.")).since(ServerVersion.of(5, 0, 0)),

            // 2. k. Object

            new HelpEntry("$objectToArray", "operator", makeDescription(
                    "Converts a document to an array of documents representing key-value pairs.")).since(ServerVersion.of(3, 4, 4)),

            new HelpEntry("$setField", "operator", makeDescription(
                            "Adds, updates, or removes a specified field in a document. "
                            + "You can use $setField to add, update, or remove fields with names that contain periods (.) or start with dollar signs ($).")).since(ServerVersion.of(5, 0, 0)),


            new HelpEntry("$unsetField", "operator", makeDescription(
                    "Removes a specified field from a document. An alias for $setField to remove fields with names that contain periods (.) or that start with dollar signs ($).")).since(ServerVersion.of(5, 0, 0)),


            // Set

            new HelpEntry("$allElementsTrue", "operator", makeDescription(
                    "Returns true if no element of a set evaluates to false, otherwise, returns false. Accepts a single argument expression.")),

            new HelpEntry("$anyElementTrue", "operator", makeDescription(
                    "Returns true if any elements of a set evaluate to true; otherwise, returns false. Accepts a single argument expression.")),

            new HelpEntry("$setDifference", "operator", makeDescription(
                    "Returns a set with elements that appear in the first set but not in the second set; i.e. performs a relative complement of the second set relative to the first. Accepts exactly two argument expressions.")),


            new HelpEntry("$setEquals", "operator", makeDescription(
                    "Returns true if the input sets have the same distinct elements. Accepts two or more argument expressions.")),

            new HelpEntry("$setIntersection", "operator", makeDescription(
                    "Returns a set with elements that appear in all of the input sets. Accepts any number of argument expressions.")),

            new HelpEntry("$setIsSubset", "operator", makeDescription(
                    "Returns true if all elements of the first set appear in the second set, including when the first set equals the second set; i.e. not a strict subset. Accepts exactly two argument expressions.")),

            new HelpEntry("$setUnion", "operator", makeDescription(
                    "Returns a set with elements that appear in any of the input sets.")),


            // 2. l. Timestamp

            new HelpEntry("$tsIncrement", "operator", makeDescription(
                    "Returns the incrementing ordinal from a timestamp as a long.")).since(ServerVersion.of(5, 1, 0)),
            new HelpEntry("$tsSecond", "operator", makeDescription(
                    "Returns the seconds from a timestamp as a long.")).since(ServerVersion.of(5, 1, 0)),

            // 2. m. String

            new HelpEntry("$concat", "operator", makeDescription(
                    "Concatenates any number of strings.")),

            new HelpEntry("$indexOfBytes", "operator", makeDescription(
                    "Searches a string for an occurrence of a substring and returns the UTF-8 byte index of the first occurrence. If the substring is not found, returns -1.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$indexOfCP", "operator", makeDescription(
                    "Searches a string for an occurrence of a substring and returns the UTF-8 code point index of the first occurrence. If the substring is not found, returns -1.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$ltrim", "operator", makeDescription(
                    "Removes whitespace or the specified characters from the beginning of a string.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$regexFind", "operator", makeDescription(
                    "Applies a regular expression (regex) to a string and returns information on the first matched substring.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$regexFindAll", "operator", makeDescription(
                    "Applies a regular expression (regex) to a string and returns information on the all matched substrings.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$regexMatch", "operator", makeDescription(
                    "Applies a regular expression (regex) to a string and returns a boolean that indicates if a match is found or not.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$replaceOne", "operator", makeDescription(
                    "Replaces the first instance of a matched string in a given input.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$replaceAll", "operator", makeDescription(
                    "Replaces all instances of a matched string in a given input.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$rtrim", "operator", makeDescription(
                    "Removes whitespace or the specified characters from the end of a string.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$split", "operator", makeDescription(
                    "Splits a string into substrings based on a delimiter. Returns an array of substrings. If the delimiter is not found within the string, returns an array containing the original string.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$strLenBytes", "operator", makeDescription(
                    "Returns the number of UTF-8 encoded bytes in a string.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$strLenCP", "operator", makeDescription(
                    "Returns the number of UTF-8 code points in a string.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$strcasecmp", "operator", makeDescription(
                    "Performs case-insensitive string comparison and returns: "
                            + "0 if two strings are equivalent, "
                            + "1 if the first string is greater than the second, "
                            + "and -1 if the first string is less than the second.")),

            new HelpEntry("$substr", "operator", makeDescription(
                    "Deprecated. Use $substrBytes or $substrCP.")),

            new HelpEntry("$substrBytes", "operator", makeDescription(
                    "Returns the substring of a string. Starts with the character at the specified UTF-8 byte index (zero-based) in the string and continues for the specified number of bytes.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$substrCP", "operator", makeDescription(
                    "Returns the substring of a string. Starts with the character at the specified UTF-8 code point (CP) index (zero-based) in the string and continues for the number of code points specified.")).since(ServerVersion.of(3, 4, 0)),

            new HelpEntry("$toLower", "operator", makeDescription(
                    "Converts a string to lowercase. Accepts a single argument expression.")),

            new HelpEntry("$toString", "operator", makeDescription(
                    "Converts value to a string.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$trim", "operator", makeDescription(
                    "Removes whitespace or the specified characters from the beginning and end of a string.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toUpper", "operator", makeDescription(
                    "Converts a string to uppercase. Accepts a single argument expression.")),

            // 2. n. Text score

            new HelpEntry("$meta", "operator", makeDescription(
                    "Access available per-document metadata related to the aggregation operation.")),

            // 2. o. Trigonometry

            new HelpEntry("$sin", "operator", makeDescription(
                    "Returns the sine of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$cos", "operator", makeDescription(
                    "Returns the cosine of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$tan", "operator", makeDescription(
                    "Returns the tangent of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$asin", "operator", makeDescription(
                    "Returns the inverse sin (arc sine) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$acos", "operator", makeDescription(
                    "Returns the inverse cosine (arc cosine) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$atan", "operator", makeDescription(
                    "Returns the inverse tangent (arc tangent) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$atan2", "operator", makeDescription(
                    "Returns the inverse tangent (arc tangent) of y / x in radians, where y and x are the first and second values passed to the expression respectively.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$asinh", "operator", makeDescription(
                    "Returns the inverse hyperbolic sine (hyperbolic arc sine) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$acosh", "operator", makeDescription(
                    "Returns the inverse hyperbolic cosine (hyperbolic arc cosine) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$atanh", "operator", makeDescription(
                    "Returns the inverse hyperbolic tangent (hyperbolic arc tangent) of a value in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$sinh", "operator", makeDescription(
                    "Returns the hyperbolic sine of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$cosh", "operator", makeDescription(
                    "Returns the hyperbolic cosine of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$tanh", "operator", makeDescription(
                    "Returns the hyperbolic tangent of a value that is measured in radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$degreesToRadians", "operator", makeDescription(
                    "Converts a value from degrees to radians.")).since(ServerVersion.of(4, 2, 0)),

            new HelpEntry("$radiansToDegrees", "operator", makeDescription(
                    "Converts a value from radians to degrees.")).since(ServerVersion.of(4, 2, 0)),

            // 2 p. Type

            new HelpEntry("$convert", "operator", makeDescription(
                    "Converts a value to a specified type.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$isNumber", "operator", makeDescription(
                    "Returns boolean true if the specified expression resolves to an integer, decimal, double, or long.\n" +
                            "Returns boolean false if the expression resolves to any other BSON type, null, or a missing field.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$toBool", "operator", makeDescription(
                    "Converts value to a boolean.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toDecimal", "operator", makeDescription(
                    "Converts value to a Decimal128.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toDouble", "operator", makeDescription(
                    "Converts value to a double.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toInt", "operator", makeDescription(
                    "Converts value to an integer.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toLong", "operator", makeDescription(
                    "Converts value to a long.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$toObjectId", "operator", makeDescription(
                    "Converts value to an ObjectId.")).since(ServerVersion.of(4, 0, 0)),

            new HelpEntry("$type", "operator", makeDescription(
                    "Returns a string that specifies the BSON type of the argument.")).since(ServerVersion.of(3, 4, 0)),

            // == Accumulators ==

            new HelpEntry("$accumulator", "operator", makeDescription(
                    "Returns the result of a user-defined accumulator function.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$addToSet", "operator", makeDescription(
                    "Returns an array of unique expression values for each group. Order of the array elements is undefined.")),

            new HelpEntry("$avg", "operator", makeDescription(
                    "Returns an average of numerical values. Ignores non-numeric values.")),

            new HelpEntry("$count", "operator", makeDescription(
                    "Returns the number of documents in a group.")),


            new HelpEntry("$first", "operator", makeDescription(
                    "Returns a value from the first document for each group. Order is only defined if the documents are sorted.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$last", "operator", makeDescription(
                    "Returns a value from the last document for each group. Order is only defined if the documents are sorted.")).since(ServerVersion.of(4, 4, 0)),

            new HelpEntry("$max", "operator", makeDescription(
                    "Returns the highest expression value for each group.")),

            new HelpEntry("$mergeObjects", "operator", makeDescription(
                    "Returns a document created by combining the input documents for each group.")).since(ServerVersion.of(3, 6, 0)),

            new HelpEntry("$min", "operator", makeDescription(
                    "Returns the lowest expression value for each group.")),

            new HelpEntry("$push", "operator", makeDescription(
                    "Returns an array of expression values for documents in each group.")),

            new HelpEntry("$stdDevPop", "operator", makeDescription(
                    "Returns the population standard deviation of the input values.")),

            new HelpEntry("$stdDevSamp", "operator", makeDescription(
                    "Returns the sample standard deviation of the input values.")),

            new HelpEntry("$sum", "operator", makeDescription(
                    "Returns a sum of numerical values. Ignores non-numeric values.")),


            new HelpEntry("$bottom", "operator", makeDescription(
                    "Returns the bottom element within a group according to the specified sort order.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$bottomN", "operator", makeDescription(
                    "Returns an aggregation of the bottom n fields within a group, according to the specified sort order.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$firstN", "operator", makeDescription(
                    "Returns an aggregation of the first n elements within a group. Only meaningful when documents are in a defined order.\n\n" +
                            "\n" +
                            "When used as an 'array operator', returns a specified number of elements from the beginning of an array.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$lastN", "operator", makeDescription(
                    "Returns an aggregation of the last n elements within a group. Only meaningful when documents are in a defined order.\n\n" +
                            "\n" +
                            "When used as an 'array operator', returns a specified number of elements from the end of an array.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$maxN", "operator", makeDescription(
                    "Returns an aggregation of the n maximum valued elements in a group.\n\n" +
                            "\n" +
                            "When used as an 'array operator', returns the n largest values in an array.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$top", "operator", makeDescription(
                    "Returns the top element within a group according to the specified sort order.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$topN", "operator", makeDescription(
                    "Returns an aggregation of the top n fields within a group, according to the specified sort order.")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$median", "operator", makeDescription(
                    "Returns an approximation of the median, the 50th percentile, as a scalar value.")).since(ServerVersion.of(7, 0, 0)),

            new HelpEntry("$percentile", "operator", makeDescription(
                    "Returns an array of scalar values that correspond to specified percentile values.")).since(ServerVersion.of(7, 0, 0)),

            // == Variable Expressions ==

            new HelpEntry("$let", "operator", makeDescription(
                    "Defines variables for use within the scope of a subexpression and returns the result of the subexpression. Accepts named parameters. Accepts any number of argument expressions.")),


            // == Window Operators ==

            new HelpEntry("$covariancePop", "operator", makeDescription(
                    "Returns the population covariance of two numeric expressions.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$covarianceSamp", "operator", makeDescription(
                    "Returns the sample covariance of two numeric expressions.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$denseRank", "operator", makeDescription(
                    "Returns the document position (known as the rank) relative to other documents in the $setWindowFields stage partition. There are no gaps in the ranks. Ties receive the same rank.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$derivative", "operator", makeDescription(
                    "Returns the average rate of change within the specified window.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$documentNumber", "operator", makeDescription(
                    "Returns the position of a document (known as the document number) in the $setWindowFields stage partition. Ties result in different adjacent document numbers.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$expMovingAvg", "operator", makeDescription(
                    "Returns the exponential moving average for the numeric expression.")).since(ServerVersion.of(5, 0, 0)),


            new HelpEntry("$integral", "operator", makeDescription(
                    "Returns the approximation of the area under a curve.")).since(ServerVersion.of(5, 0, 0)),

            new HelpEntry("$linearFill", "operator", makeDescription(
                    "Fills null and missing fields in a window using linear interpolation based on surrounding field values.")).since(ServerVersion.of(5, 3, 0)),

            new HelpEntry("$locf", "operator", makeDescription(
                    "Last observation carried forward. Sets values for null and missing fields in a window to the last non-null value for the field.")).since(ServerVersion.of(5, 3, 0)),
            new HelpEntry("$minN", "operator", makeDescription(
                    "Returns an aggregation of the n minimum valued elements in a group.\n\n" +
                            "\n" +
                            "When used as an array operator, returns the n smallest values in an array")).since(ServerVersion.of(5, 2, 0)),

            new HelpEntry("$rank", "operator", makeDescription(
                    "Returns the document position (known as the rank) relative to other documents in the $setWindowFields stage partition.")).since(ServerVersion.of(5, 0, 0)),
            new HelpEntry("$shift", "operator", makeDescription(
                    "Returns the value from an expression applied to a document in a specified position relative to the current document in the $setWindowFields stage partition.")).since(ServerVersion.of(5, 0, 0)),

            // == Meta ==

            new HelpEntry("$comment", "operator", makeDescription(
                    "Adds a comment to the query to identify queries in the database profiler output.")),

            new HelpEntry("$explain", "operator", makeDescription(
                    "Forces MongoDB to report on query execution plans. See explain().")),

            new HelpEntry("$hint", "operator", makeDescription(
                    "Forces MongoDB to use a specific index. See hint()")),

            new HelpEntry("$maxScan", "operator", makeDescription(
                    "Limits the number of documents scanned.")),

            new HelpEntry("$max", "operator", makeDescription(
                    "Specifies an exclusive upper limit for the index to use in a query. See max().")),

            new HelpEntry("$maxTimeMS", "operator", makeDescription(
                    "Specifies a cumulative time limit in milliseconds for processing operations on a cursor. See maxTimeMS().")),

            new HelpEntry("$min", "operator", makeDescription(
                    "Specifies an inclusive lower limit for the index to use in a query. See min().")),

            new HelpEntry("$orderby", "operator", makeDescription(
                    "Returns a cursor with documents sorted according to a sort specification. See sort().")),

            new HelpEntry("$query", "operator", makeDescription(
                    "Wraps a query document.")),

            new HelpEntry("$returnKey", "operator", makeDescription(
                    "Forces the cursor to only return fields included in the index.")),

            new HelpEntry("$showDiskLoc", "operator", makeDescription(
                    "Modifies the documents returned to include references to the on-disk location of each document.")),

            new HelpEntry("$natural", "operator", makeDescription(
                    "A special sort order that orders documents using the order of documents on disk."))
                    .addTag("sort-query-operator")
            }
    );


	/**
	 * Source for various completion data.
	 */

    /**
     * Time hashtags with their descriptions.
     */
    public static final ImmutableList<HelpEntry> hashtags = ImmutableList.of(
            new HelpEntry("#nexthour", "hashtag", makeDescription("Within the next hour.")),
            new HelpEntry("#lasthour", "hashtag", makeDescription("Within the last hour.")),
            new HelpEntry("#nextminute", "hashtag", makeDescription("Within the next minute.")),
            new HelpEntry("#lastminute", "hashtag", makeDescription("Within the last minute.")),
            new HelpEntry("#uptonow", "hashtag", makeDescription("Any time before now (in the past).")),
            new HelpEntry("#fromnow", "hashtag", makeDescription("Any time from now (in the future).")),
            new HelpEntry("#aftertoday", "hashtag", makeDescription("Any time after today.")),
            new HelpEntry("#beforetoday", "hashtag", makeDescription("Any time before today.")),
            new HelpEntry("#today", "hashtag", makeDescription("Any time today.")),
            new HelpEntry("#tomorrow", "hashtag", makeDescription("Any time tomorrow.")),
            new HelpEntry("#yesterday", "hashtag", makeDescription("Any time yesterday.")),
            new HelpEntry("#lastweek", "hashtag", makeDescription("The last seven days.")),
            new HelpEntry("#lastcalweek", "hashtag", makeDescription(
                    "The calendar week before the current calendar week.")),
            new HelpEntry("#nextweek", "hashtag", makeDescription(
                    "The next week (the rest of today plus the next 7 calendar days).")),
            new HelpEntry("#nextcalweek", "hashtag", makeDescription(
                    "The next calendar week following the current calendar week.")),
            new HelpEntry("#thisweek", "hashtag", makeDescription(
                    "The current calendar week (Monday to Sunday).")),
            new HelpEntry("#thiscalweek", "hashtag", makeDescription(
                    "The current calendar week (Monday to Sunday).")),
            new HelpEntry("#lastmonth", "hashtag", makeDescription(
                    "The last month leading up to and including the start of today until now.")),
            new HelpEntry("#lastcalmonth", "hashtag", makeDescription(
                    "The last calendar month before the current month.")),
            new HelpEntry("#nextmonth", "hashtag", makeDescription(
                    "The next month from today including the rest of today.")),
            new HelpEntry("#nextcalmonth", "hashtag", makeDescription(
                    "The next calendar month following the current month.")),
            new HelpEntry("#thismonth", "hashtag", makeDescription(
                    "The current calendar month.")),
            new HelpEntry("#thiscalmonth", "hashtag", makeDescription(
                    "The current calendar month.")),
            new HelpEntry("#lastyear", "hashtag", makeDescription(
                    "The last year up to and including the start of today until now.")),
            new HelpEntry("#lastcalyear", "hashtag", makeDescription(
                    "The last calendar year before this year.")),
            new HelpEntry("#nextyear", "hashtag", makeDescription(
                    "The next year from now including the rest of today.")),
            new HelpEntry("#nextcalyear", "hashtag", makeDescription(
                    "The next calendar year after this year.")),
            new HelpEntry("#thisyear", "hashtag", makeDescription(
                    "The current calendar year.")),
            new HelpEntry("#thiscalyear", "hashtag", makeDescription(
                    "The current calendar year."))
    );

    /**
     * Mongo shell methods per object type, each mapped to the object types its result has.
     */
    public static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> mongoMethods =
            ImmutableMap.<String, ImmutableMap<String, ImmutableSet<String>>>builder()
                    .put("collection", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("find", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("aggregate", ImmutableSet.of("command-cursor", "prettyable"))
                            .put("explain", ImmutableSet.of("collection_explain"))
                            .put("getPlanCache", ImmutableSet.of("planCache"))
                            .put("initializeOrderedBulkOp", ImmutableSet.of("bulk"))
                            .put("initializeUnorderedBulkOp", ImmutableSet.of("bulk"))
                            .build()
                    )
                    .put("query-cursor", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("_addSpecial", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("addOption", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("batchSize", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("collation", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("hint", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("limit", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("max", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("maxScan", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("maxTimeMS", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("min", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("noCursorTimeout", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("readConcern", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("readPref", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("returnKey", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("showDiskLoc", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("showRecordId", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("skip", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("snapshot", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("sort", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("pretty", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("tailable", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("allowPartialResults", ImmutableSet.of("query-cursor", "prettyable"))
                            .put("allowDiskUse", ImmutableSet.of("query-cursor", "prettyable"))
                            .build()
                    )
                    .put("bulk", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("find", ImmutableSet.of("bulk_find"))
                            .build()
                    )
                    .put("bulk_find", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("upsert", ImmutableSet.of("bulk_find_upsert"))
                            .build()
                    )
                    .put("database", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("getMongo", ImmutableSet.of("connection"))
                            .put("getSiblingDB", ImmutableSet.of("database"))
                            .put("getSisterDB", ImmutableSet.of("database"))
                            .put("getCollection", ImmutableSet.of("collection"))
                            .build()
                    )
                    .put("connection", ImmutableMap.<String, ImmutableSet<String>>builder()
                            .put("getDB", ImmutableSet.of("database"))
                            .build()
                    )
            .build();

	/**
	 * Class to hold all sorts of completion data for MongoDB shell.
	 */

    // Help entries for the methods of the shell's db object.
    public static final ImmutableList shellMethodHelp = ImmutableList.of(
            new HelpEntry("aggregate", "function", "aggregate(pipeline, options?)",
                    "aggregate([{|}])",
                    buildDocument(DocLinks.docs.baseUrl() + "db.aggregate/", DESCRIPTION, "Runs a specified admin/diagnostic pipeline which does not require an underlying collection.", DESCRIPTION, "The pipeline parameter is an array of stages to execute. It must start with a compatible stage that does not require an underlying collection, such as $currentOp or $listLocalSessions.", DESCRIPTION, "The following example runs a pipeline with two stages. The first stage runs the $currentOp operation and the second stage filters the results of that operation.", EXAMPLE, "use admin\n" +
                            "db.aggregate([\n" +
                            "{ $currentOp : { allUsers: true, idleConnections: true } },\n" +
                            "{ $match : { shard: \"shard01\" } }\n" +
                            "])"
                    )
            )
                    .since(ofVersion(3, 6, 0), null),

            new HelpEntry("cloneCollection", "function", "cloneCollection(from, collection, query?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.cloneCollection/", DESCRIPTION, "Removed in MongoDB 4.4", DESCRIPTION, "Copies data directly between MongoDB instances.", DESCRIPTION, "mongos does not support db.cloneCollection(). db.cloneCollection() cannot be used if the from server has authorization enabled.", DESCRIPTION, "This operation copies the profiles collection from the users database on the server at mongodb.example.net. The operation only copies documents that satisfy the query { 'active' : true }.", EXAMPLE, "db.cloneCollection('mongodb.example.net:27017', 'users.profile',\n" +
                            "                    { 'active' : true } )"
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(4, 4, 0), null),

            new HelpEntry("cloneDatabase", "function", "cloneDatabase(hostname)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.cloneDatabase/", DESCRIPTION, "Copies a remote database to the current database. The command assumes that the remote database has the same name as the current database.", DESCRIPTION, "To clone a database named importdb on a host named hostname, issue the following:", EXAMPLE, "use importdb\n" +
                            "db.cloneDatabase(\"hostname\")"
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(4, 2, 0), null),

            new HelpEntry("commandHelp", "function", "commandHelp(command)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.commandHelp/", DESCRIPTION, "Displays help text for the specified database command."
                    )
            ),

            new HelpEntry("copyDatabase", "function", "copyDatabase(fromdb, todb, fromhost?, username?, password?, mechanism?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.copyDatabase/", DESCRIPTION, "Copies a database either from one mongod instance to the current mongod instance or within the current mongod.", DESCRIPTION, "The following operation copies a database named records into a database named archive_records:", EXAMPLE, "db.copyDatabase('records', 'archive_records')"
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(4, 2, 0), null),

            new HelpEntry("createCollection", "function", "createCollection(name, options?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.createCollection/", DESCRIPTION, "Because MongoDB creates a collection implicitly when the collection is first referenced in a command, this method is used primarily for creating new collections that use specific options. For example, you use db.createCollection() to create a capped collection, or to create a new collection that uses document validation.", DESCRIPTION, "This command creates a collection named log with a maximum size of 5 megabytes and a maximum of 5000 documents.", EXAMPLE, "db.createCollection(\"log\", { capped : true, size : 5242880, max : 5000 } )", DESCRIPTION, "The following example creates a contacts collection with a validator that specifies that inserted or updated documents should match at least one of three following conditions:", EXAMPLE, "db.createCollection( \"contacts\",\n" +
                            "{  validator: { $or:\n" +
                            "    [\n" +
                            "      { phone: { $type: \"string\" } },\n" +
                            "      { email: { $regex: /@mongodb\\.com$/ } },\n" +
                            "      { status: { $in: [ \"Unknown\", \"Incomplete\" ] } }\n" +
                            "    ]\n" +
                            "  }\n" +
                            "})"
                    )
            ),

            new HelpEntry("createView", "function", "createView(view, source, pipeline, options?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.createView/", DESCRIPTION, "Creates a view as the result of the applying the specified aggregation pipeline to the source collection or view. Views act as read-only collections, and are computed on demand during read operations. MongoDB executes read operations on views as part of the underlying aggregation pipeline.", DESCRIPTION, "The following operation creates a managementRatings view with the _id, feedback.management, and department fields:", EXAMPLE, "db.createView(\n" +
                            "  \"managementRatings\",\n" +
                            "  \"survey\",\n" +
                            "  [ { $project: {\n" +
                            "    management: \"$feedback.management\",\n" +
                            "    department: 1  } } ]\n" +
                            ")"
                    )
            ),

            new HelpEntry("currentOp", "function", "currentOp(operations?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.currentOp/", DESCRIPTION, "Returns a document that contains information on in-progress operations for the database instance.", DESCRIPTION, "The following example returns information on all write operations that are waiting for a lock:", EXAMPLE, "db.currentOp({\n" +
                            "  \"waitingForLock\" : true,\n" +
                            "  $or: [\n" +
                            "    { \"op\" : { \"$in\" : [ \"insert\", \"update\", \"remove\" ] } },\n" +
                            "    { \"query.findandmodify\": { $exists: true } }\n" +
                            "  ]\n" +
                            "})", DESCRIPTION, "The following example returns information on all active operations for database db1 that have been running longer than 3 seconds:", EXAMPLE, "db.currentOp({\n" +
                            "  \"active\" : true,\n" +
                            "  \"secs_running\" : { \"$gt\" : 3 },\n" +
                            "  \"ns\" : /^db1\\./\n" +
                            "})"
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("disableFreeMonitoring", "function", "disableFreeMonitoring()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.disableFreeMonitoring/", DESCRIPTION, "Disables free Cloud monitoring.", DESCRIPTION, "To run db.disableFreeMonitoring(), you must have specified --enableFreeMonitoring command-line option or cloud.monitoring.free.state configuration file set to runtime.\n" +
                            "Otherwise, you can only enable or disable at startup."
                    )
            )
                    .since(ofVersion(4, 0, 0), ofVersion(0, 2, 2)),

            new HelpEntry("dropDatabase", "function", "dropDatabase(writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.dropDatabase/", DESCRIPTION, "Removes the current database, deleting the associated data files.", DESCRIPTION, "WARNING\n  This command obtains a global write lock and will block other operations until it has completed.", DESCRIPTION, "The following example in the MongoDB Shell uses the use <database> operation to switch the current database to the temp database and then uses the db.dropDatabase() method to drops the temp database:", EXAMPLE, "use temp\n" +
                            "db.dropDatabase()"
                    )
            ),

            new HelpEntry("enableFreeMonitoring", "function", "enableFreeMonitoring()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.enableFreeMonitoring/", DESCRIPTION, "Enables free monitoring for standalones and replica sets and returns the free monitoring status.", DESCRIPTION, "To run db.enableFreeMonitoring(), you must have specified --enableFreeMonitoring command-line option or cloud.monitoring.free.state configuration file set to runtime.\n" +
                            "Otherwise, you can only enable or disable at startup."
                    )
            )
                    .since(ofVersion(4, 0, 0), null),

            new HelpEntry("eval", "function", "eval(function, arguments?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.eval/", DESCRIPTION, "Provides the ability to run JavaScript code on the MongoDB server.", DESCRIPTION, "The following is an example of the db.eval() method:", EXAMPLE, "db.eval( function(name, incAmount) {\n" +
                            "  var doc = db.myCollection.findOne( { name : name } );\n" +
                            "\n" +
                            "  doc = doc || { name : name , num : 0 , total : 0 , avg : 0 };\n" +
                            "\n" +
                            "   doc.num++;\n" +
                            "   doc.total += incAmount;\n" +
                            "   doc.avg = doc.total / doc.num;\n" +
                            "\n" +
                            "  db.myCollection.insert( doc );\n" +
                            "  return doc;\n" +
                            "}, \"eliot\", 5 );"
                    )
            ),

            new HelpEntry("fsyncLock", "function", "fsyncLock()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.fsyncLock/", DESCRIPTION, "Forces the mongod to flush all pending write operations to disk and locks the entire mongod instance to prevent additional writes until the user releases the lock with the db.fsyncUnlock() command.", DESCRIPTION, "db.fsyncLock() is an administrative command."
                    )
            ),

            new HelpEntry("fsyncUnlock", "function", "fsyncUnlock()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.fsyncUnlock/", DESCRIPTION, "Unlocks a mongod instance to allow writes and reverses the operation of a db.fsyncLock() operation. Typically you will use db.fsyncUnlock() following a database backup operation.", DESCRIPTION, "db.fsyncUnlock() is an administrative operation."
                    )
            ),

            new HelpEntry("getCollection", "function", "getCollection(name)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getCollection/", DESCRIPTION, "Returns a collection object that is functionally equivalent to using the db.<collectionName> syntax. The method is useful for a collection whose name might interact with the shell itself, such as names that begin with _ or that match a database shell method.", DESCRIPTION, "The following example uses db.getCollection() to access the auth collection and insert a document into it.", EXAMPLE, "var authColl = db.getCollection(\"auth\")\n" +
                            "\n" +
                            "authColl.insertOne({\n" +
                            "  usrName : \"John Doe\",\n" +
                            "  usrDept : \"Sales\",\n" +
                            "  usrTitle : \"Executive Account Manager\",\n" +
                            "  authLevel : 4,\n" +
                            "  authDept : [ \"Sales\", \"Customers\"]\n" +
                            "})"
                    )
            ),

            new HelpEntry("getCollectionInfos", "function", "getCollectionInfos(filter?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getCollectionInfos/", DESCRIPTION, "Returns an array of documents with collection information, i.e. collection name and options, for the current database.", DESCRIPTION, "The following returns information for all collections in the example database:", EXAMPLE, "use example\n" +
                            "db.getCollectionInfos()", DESCRIPTION, "To request collection information for a specific collection, specify the collection name when calling the method, as in the following:", EXAMPLE, "use example\n" +
                            "db.getCollectionInfos( { name: \"restaurants\" } )"
                    )
            ),

            new HelpEntry("getCollectionNames", "function", "getCollectionNames()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getCollectionNames/", DESCRIPTION, "Returns an array containing the names of all collections in the current database.", DESCRIPTION, "The following returns the names of all collections in the records database:", EXAMPLE, "use records\n" +
                            "db.getCollectionNames()"
                    )
            ),

            new HelpEntry("getFreeMonitoringStatus", "function", "getFreeMonitoringStatus()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getFreeMonitoringStatus/", DESCRIPTION, "Returns information on free monitoring status.", DESCRIPTION, "The following returns a document with information on free monitoring status", EXAMPLE, "db.getFreeMonitoringStatus()"
                    )
            )
                    .since(ofVersion(4, 0, 0), null),

            new HelpEntry("getLastError", "function", "getLastError(w?, wtimeout?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getLastError/", DESCRIPTION, "Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the error string for that operation.", DESCRIPTION, "When using db.getLastError(), clients must issue the db.getLastError() on the same connection as the write operation they wish to confirm.", DESCRIPTION, "The following example issues a db.getLastError() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", EXAMPLE, "db.getLastError(2)"
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 3, 1)),

            new HelpEntry("getLastErrorObj", "function", "getLastErrorObj(w?, wtimeout?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getLastErrorObj/", DESCRIPTION, "Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the document for that operation.", DESCRIPTION, "When using db.getLastErrorObj(), clients must issue the db.getLastErrorObj() on the same connection as the write operation they wish to confirm.", DESCRIPTION, "The following example issues a db.getLastErrorObj() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", EXAMPLE, "db.getLastErrorObj(2)"
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 3, 1)),

            new HelpEntry("getLogComponents", "function", "getLogComponents()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getLogComponents/", DESCRIPTION, "Returns the current verbosity settings. The verbosity settings determine the amount of Log Messages that MongoDB produces for each log message component."
                    )
            ),

            new HelpEntry("getMongo", "function", "getMongo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getMongo/", DESCRIPTION, "Returns the current database connection."
                    )
            ),

            new HelpEntry("getName", "function", "getName()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getName/", DESCRIPTION, "Returns the current database name."
                    )
            ),

            new HelpEntry("getPrevError", "function", "getPrevError()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getPrevError/", DESCRIPTION, "Removed in MongoDB 4.2", DESCRIPTION, "This output reports all errors since the last time the database received a resetError (also db.resetError()) command."
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(4, 2, 0), null),

            new HelpEntry("getProfilingLevel", "function", "getProfilingLevel()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getProfilingLevel/", DESCRIPTION, "This method provides a wrapper around the database command “profile” and returns the current profiling level.", DESCRIPTION, "Deprecated since version 1.8.4: Use db.getProfilingStatus() for related functionality."
                    )
            ),

            new HelpEntry("getProfilingStatus", "function", "getProfilingStatus()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getProfilingStatus/", DESCRIPTION, "Returns the current profile level and slowOpThresholdMs setting."
                    )
            ),

            new HelpEntry("getReplicationInfo", "function", "getReplicationInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getReplicationInfo/", DESCRIPTION, "Returns a document with the status of the replica set, using data polled from the oplog. Use this output when diagnosing issues with replication."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 5, 0)),

            new HelpEntry("getSiblingDB", "function", "getSiblingDB(database)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getSiblingDB/", DESCRIPTION, "Used to return another database without modifying the db variable in the shell environment.", DESCRIPTION, "You can use db.getSiblingDB() as an alternative to the use <database> helper. This is particularly useful when writing scripts using the MongoDB Shell where the use helper is not available. Consider the following sequence of operations:", EXAMPLE, "db = db.getSiblingDB('users')\n" +
                            "db.active.count()", DESCRIPTION, "This operation sets the db object to point to the database named users, and then returns a count of the collection named active. You can create multiple db objects, that refer to different databases, as in the following sequence of operations:", EXAMPLE, "users = db.getSiblingDB('users')\n" +
                            "records = db.getSiblingDB('records')\n" +
                            "\n" +
                            "users.active.count()\n" +
                            "users.active.findOne()\n" +
                            "\n" +
                            "records.requests.count()\n" +
                            "records.requests.findOne()"
                    )
            ),

            new HelpEntry("hello", "function", "hello()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.hello/", DESCRIPTION, "Returns a document that describes the role of the mongod instance."
                    )
            )
                    .since(ofVersion(3, 6, 21), ofVersion(0, 12, 1)),

            new HelpEntry("help", "function", "help()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.help/", DESCRIPTION, "Returns text output listing common methods on the db object."
                    )
            ),

            new HelpEntry("hostInfo", "function", "hostInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.hostInfo/", DESCRIPTION, "Returns a document with information about the underlying system that the mongod or mongos runs on. Some of the returned fields are only included on some platforms."
                    )
            ),

            new HelpEntry("isMaster", "function", "isMaster()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.isMaster/", DESCRIPTION, "Returns a document that describes the role of the mongod instance.", DESCRIPTION, "If the mongod is a member of a replica set, then the ismaster and secondary fields report if the instance is the primary or if it is a secondary member of the replica set."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 5, 0)),

            new HelpEntry("killOp", "function", "killOp(opid)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.killOp/", DESCRIPTION, "Terminates an operation as specified by the operation ID. To find operations and their corresponding IDs, see db.currentOp().", DESCRIPTION, "WARNING\n  Terminate running operations with extreme caution. Only use db.killOp() to terminate operations initiated by clients and do not terminate internal database operations."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("listCommands", "function", "listCommands()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.listCommands/", DESCRIPTION, "Provides a list of all database commands."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("loadServerScripts", "function", "loadServerScripts()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.loadServerScripts/", DESCRIPTION, "db.loadServerScripts() loads all scripts in the system.js collection for the current database into the MongoDB Shell session.", DESCRIPTION, "The documents in the system.js collection provide functions that your applications can use in any JavaScript context with MongoDB in this database. These contexts include $where clauses and mapReduce operations."
                    )
            ),

            new HelpEntry("logout", "function", "logout()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.logout/", DESCRIPTION, "Ends the current authentication session. This function has no effect if the current session is not authenticated."
                    )
            ),

            new HelpEntry("printCollectionStats", "function", "printCollectionStats()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.printCollectionStats/", DESCRIPTION, "Provides a wrapper around the db.collection.stats() method. Returns statistics from every collection separated by three hyphen characters."
                    )
            ),

            new HelpEntry("printReplicationInfo", "function", "printReplicationInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.printReplicationInfo/", DESCRIPTION, "Prints a formatted report of the replica set member’s oplog."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 5, 0)),

            new HelpEntry("printShardingStatus", "function", "printShardingStatus(verbose?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.printShardingStatus/", DESCRIPTION, "Prints a formatted report of the sharding configuration and the information regarding existing chunks in a sharded cluster."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 5, 0)),

            new HelpEntry("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.printSlaveReplicationInfo/", DESCRIPTION, "Returns a formatted report of the status of a replica set from the perspective of the secondary member of the set."
                    )
            )
                    .since(ofVersion(0, 5, 0), null).removedIn(ofVersion(4, 4, 1), null).onlyIn(ServerProduct.MONGO),

            new HelpEntry("printSecondaryReplicationInfo", "function", "printSecondaryReplicationInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.printSecondaryReplicationInfo/", DESCRIPTION, "Prints a formatted report of the replica set status from the perspective of the secondary member of the set."
                    )
            )
                    .since(ofVersion(4, 4, 1), null),

            new HelpEntry("repairDatabase", "function", "repairDatabase()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.repairDatabase/", DESCRIPTION, "Removed in MongoDB 4.2", DESCRIPTION, "db.repairDatabase() provides a wrapper around the database command repairDatabase, and has the same effect as the run-time option mongod --repair option, limited to only the current database."
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(4, 2, 0), null),

            new HelpEntry("resetError", "function", "resetError()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.resetError/", DESCRIPTION, "Removed in MongoDB 5.0.", DESCRIPTION, "Resets the error message returned by db.getPrevError or getPrevError."
                    )
            )
                    .onlyIn(ServerProduct.MONGO).removedIn(ofVersion(5, 0, 0), null),

            new HelpEntry("runCommand", "function", "runCommand(command)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.runCommand/", DESCRIPTION, "Provides a helper to run specified database commands. This is the preferred method to issue database commands, as it provides a consistent interface between the shell and drivers."
                    )
            ),

            new HelpEntry("serverBuildInfo", "function", "serverBuildInfo()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.serverBuildInfo/", DESCRIPTION, "Provides a wrapper around the buildInfo database command. buildInfo returns a document that contains an overview of parameters used to compile this mongod instance."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("serverCmdLineOpts", "function", "serverCmdLineOpts()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.serverCmdLineOpts/", DESCRIPTION, "Returns a document that reports on the arguments and configuration options used to start the mongod or mongos instance."
                    )
            ),

            new HelpEntry("serverStatus", "function", "serverStatus(options?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.serverStatus/", DESCRIPTION, "Returns a document that provides an overview of the database process’s state."
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("setLogLevel", "function", "setLogLevel(level, component?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.setLogLevel/", DESCRIPTION, "Sets a single verbosity level for log messages.", DESCRIPTION, "Omit the <component> parameter to set the default verbosity for all components; i.e. the systemLog.verbosity setting. The operation sets the default verbosity to 1:", EXAMPLE, "db.setLogLevel(1)", DESCRIPTION, "Specify the <component> parameter to set the verbosity for the component. The following operation updates the systemLog.component.storage.journal.verbosity to 2:", EXAMPLE, "db.setLogLevel(2, \"storage.journal\" )"
                    )
            )
                    .since(null, t3.utils.connman.version.ExecutableVersion.ofVersion(0, 2, 2)),

            new HelpEntry("setProfilingLevel", "function", "setProfilingLevel(level, slowms?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.setProfilingLevel/", DESCRIPTION, "Modifies the current database profiler level used by the database profiling system to capture data about performance."
                    )
            ),

            new HelpEntry("shutdownServer", "function", "shutdownServer()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.shutdownServer/", DESCRIPTION, "Shuts down the current mongod or mongos process cleanly and safely."
                    )
            ),

            new HelpEntry("stats", "function", "stats(scale?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.stats/", DESCRIPTION, "Returns statistics that reflect the use state of a single database.", DESCRIPTION, "The following example converts the returned values to kilobytes:", EXAMPLE, "db.stats(1024)"
                    )
            ),

            new HelpEntry("version", "function", "version()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.version/", DESCRIPTION, "Returns the version of the mongod or mongos instance."
                    )
            ),

            new HelpEntry("upgradeCheck", "function", "upgradeCheck({ collection? }?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.upgradeCheck/", DESCRIPTION, "Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 MongoDB Shell, can run connected to either a 2.4 or a 2.6 server.", DESCRIPTION, "The following example connects to a secondary running on localhost and runs db.upgradeCheck() against the employees collection in the records database. Because the output from the method can be quite large, the example pipes the output to a file.", EXAMPLE, "./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheck( { collection: 'employees' } )\"  localhost/records | tee /tmp/upgradecheck.txt"
                    )
            ),

            new HelpEntry("upgradeCheckAllDBs", "function", "upgradeCheckAllDBs()",
                    buildDocument(DocLinks.docs.baseUrl() + "db.upgradeCheckAllDBs/", DESCRIPTION, "Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 MongoDB Shell, can run connected to either a 2.4 or a 2.6 server in the admin database.", DESCRIPTION, "The following example connects to a secondary running on localhost and runs db.upgradeCheckAllDBs() against the admin database. Because the output from the method can be quite large, the example pipes the output to a file.", EXAMPLE, "./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheckAllDBs();\" localhost/admin | tee /tmp/upgradecheckalldbs.txt"
                    )
            ),

            new HelpEntry("auth", "function", "auth(username, password)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.auth/", DESCRIPTION, "Allows a user to authenticate to the database from within the shell.", DESCRIPTION, "The db.auth() method can accept either the username and password:", EXAMPLE, "db.auth( <username>, <password> )", DESCRIPTION, "a user document that contains the username and password, and optionally, the authentication mechanism and a digest password flag:", EXAMPLE, "db.auth({\n" +
                            "  user: <username>,\n" +
                            "  pwd: <password>,\n" +
                            "  mechanism: <authentication mechanism>,\n" +
                            "  digestPassword: <boolean>\n" +
                            "})"
                    )
            ),

            new HelpEntry("createUser", "function", "createUser(user, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.createUser/", DESCRIPTION, "Creates a new user for the database where the method runs. db.createUser() returns a duplicate user error if the user already exists on the database.", DESCRIPTION, "The following operation creates accountUser in the products database and gives the user the readWrite and dbAdmin roles.", EXAMPLE, "use products\n" +
                            "db.createUser({\n" +
                            "  user: \"accountUser\",\n" +
                            "  pwd: \"password\",\n" +
                            "  roles: [ \"readWrite\", \"dbAdmin\" ],\n" +
                            "  authenticationRestrictions: [\n" +
                            "        {\n" +
                            "          clientSource: [\"<IP>\" | \"<CIDR range>\", ...],\n" +
                            "          serverAddress: [\"<IP>\", | \"<CIDR range>\", ...]\n" +
                            "        }],    // Optional, added in MongoDB 3.6\n" +
                            "  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n" +
                            "})", DESCRIPTION, "The following operation creates a user named appAdmin in the admin database and gives the user readWrite access to the config database, which lets the user change certain settings for sharded clusters, such as to the balancer setting.", EXAMPLE, "use admin\n" +
                            "db.createUser({\n" +
                            "  user: \"appAdmin\",\n" +
                            "  pwd: \"password\",\n" +
                            "  roles:\n" +
                            "    [\n" +
                            "      { role: \"readWrite\", db: \"config\" },\n" +
                            "      \"clusterAdmin\"\n" +
                            "    ],\n" +
                            "  authenticationRestrictions: [{\n" +
                            "        clientSource: [\"192.0.2.0\"],\n" +
                            "        serverAddress: [\"198.51.100.0\"]\n" +
                            "     }],    // Optional, added in MongoDB 3.6\n" +
                            "  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n" +
                            "})"
                    )
            ),

            new HelpEntry("updateUser", "function", "updateUser(username, update, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.updateUser/", DESCRIPTION, "Updates the user’s profile on the database on which you run the method. An update to a field completely replaces the previous field’s values. This includes updates to the user’s roles array.", DESCRIPTION, "The following db.updateUser() method completely replaces the user’s customData and roles data:", EXAMPLE, "use products\n" +
                            "db.updateUser( \"appClient01\", {\n" +
                            "  customData : { employeeId : \"0x3039\" },\n" +
                            "  roles : [\n" +
                            "    { role : \"read\", db : \"assets\"  }\n" +
                            "  ],\n" +
                            "  authenticationRestrictions: [ {\n" +
                            "        clientSource: [\"192.0.2.0\"],\n" +
                            "        serverAddress: [\"198.51.100.0\"]\n" +
                            "     }],    // Optional,  in version 3.6\n" +
                            "  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n" +
                            "})"
                    )
            ),

            new HelpEntry("changeUserPassword", "function", "changeUserPassword(username, password, mechanism?, digestPassword?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.changeUserPassword/", DESCRIPTION, "Updates a user’s password. Run the method in the database where the user is defined, i.e. the database you created the user.", DESCRIPTION, "The following operation changes the password of the user named accountUser in the products database to SOh3TbYhx8ypJPxmt1oOfL:", EXAMPLE, "use products\n" +
                            "db.changeUserPassword(\n" +
                            "  \"accountUser\", \"SOh3TbYhx8ypJPxmt1oOfL\"\n" +
                            ")"
                    )
            ),

            new HelpEntry("removeUser", "function", "removeUser(username)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.removeUser/", DESCRIPTION, "Removes the specified username from the database.", DESCRIPTION, "Deprecated since version 2.6: Use db.dropUser() instead of db.removeUser()"
                    )
            ),

            new HelpEntry("dropAllUsers", "function", "dropAllUsers(writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.dropAllUsers/", DESCRIPTION, "Removes all users from the current database.", DESCRIPTION, "The following db.dropAllUsers() operation drops every user from the products database.", EXAMPLE, "use products\n" +
                            "db.dropAllUsers( {w: \"majority\", wtimeout: 5000} )"
                    )
            ),

            new HelpEntry("dropUser", "function", "dropUser(username, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.dropUser/", DESCRIPTION, "Removes the user from the current database.", DESCRIPTION, "The following db.dropUser() operation drops the reportUser1 user on the products database.", EXAMPLE, "use products\n" +
                            "db.dropUser(\"reportUser1\", {w: \"majority\", wtimeout: 5000})"
                    )
            ),

            new HelpEntry("grantRolesToUser", "function", "grantRolesToUser(username, roles, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.grantRolesToUser/", DESCRIPTION, "Grants additional roles to a user.", DESCRIPTION, "The following grantRolesToUser() operation gives accountUser01 the readWrite role on the products database and the read role on the stock database.", EXAMPLE, "use products\n" +
                            "db.grantRolesToUser(\n" +
                            "  \"accountUser01\",\n" +
                            "  [ \"readWrite\" , { role: \"read\", db: \"stock\" } ],\n" +
                            "  { w: \"majority\" , wtimeout: 4000 }\n" +
                            ")"
                    )
            ),

            new HelpEntry("revokeRolesFromUser", "function", "revokeRolesFromUser(user, roles, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.revokeRolesFromUser/", DESCRIPTION, "Removes a one or more roles from a user on the current database.", DESCRIPTION, "The following db.revokeRolesFromUser() method removes the two of the user’s roles: the read role on the stock database and the readWrite role on the products database, which is also the database on which the method runs:", EXAMPLE, "use products\n" +
                            "db.revokeRolesFromUser( \"accountUser01\",\n" +
                            "  [ { role: \"read\", db: \"stock\" }, \"readWrite\" ],\n" +
                            "  { w: \"majority\" }\n" +
                            ")"
                    )
            ),

            new HelpEntry("getUser", "function", "getUser(username, { showPrivileges?, showCredentials? }?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getUser/", DESCRIPTION, "Returns user information for a specified user. Run this method on the user’s database. The user must exist on the database on which the method runs.", DESCRIPTION, "The following sequence of operations returns information about the appClient user on the accounts database:", EXAMPLE, "use accounts\n" +
                            "db.getUser(\"appClient\")"
                    )
            ),

            new HelpEntry("getUsers", "function", "getUsers(options?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getUsers/", DESCRIPTION, "Returns information for all the users in the database.", DESCRIPTION, "The \n" +
                            " db.getUsers() method can take the following options:", DESCRIPTION, "db.getUsers( {\n" +
                            "   showCredentials: <Boolean>,    // Optional\n" +
                            "   showCustomData: <Boolean>,    // Optional, added in MongoDB 5.2\n" +
                            "   filter: <document>    // Optional, added in MongoDB 4.0\n" +
                            "} )"
                    )
            ),

            new HelpEntry("createRole", "function", "createRole(role, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.createRole/", DESCRIPTION, "Creates a role in a database. You can specify privileges for the role by explicitly listing the privileges or by having the role inherit privileges from other roles or both. The role applies to the database on which you run the method.", DESCRIPTION, "The following db.createRole() method creates the myClusterwideAdmin role on the admin database:", EXAMPLE, "use admin\n" +
                            "db.createRole(\n" +
                            "  {\n" +
                            "    role: \"myClusterwideAdmin\",\n" +
                            "    privileges: [\n" +
                            "      { resource: { cluster: true }, actions: [ \"addShard\" ] },\n" +
                            "      { resource: { db: \"config\", collection: \"\" }, actions: [ \"find\", \"update\", \"insert\", \"remove\" ] },\n" +
                            "      { resource: { db: \"users\", collection: \"usersCollection\" }, actions: [ \"update\", \"insert\", \"remove\" ] },\n" +
                            "      { resource: { db: \"\", collection: \"\" }, actions: [ \"find\" ] }\n" +
                            "    ],\n" +
                            "    roles: [\n" +
                            "      { role: \"read\", db: \"admin\" }\n" +
                            "    ],\n" +
                            "  authenticationRestrictions: [ {\n" +
                            "        clientSource: [\"192.0.2.0\"],\n" +
                            "        serverAddress: [\"198.51.100.0\"]\n" +
                            "     }],    // Optional, added in MongoDB 3.6\n" +
                            "  },\n" +
                            "  { w: \"majority\" , wtimeout: 5000 }\n" +
                            ")"
                    )
            ),

            new HelpEntry("updateRole", "function", "updateRole(rolename, update, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.updateRole/", DESCRIPTION, "Updates a user-defined role. The db.updateRole() method must run on the role’s database.", DESCRIPTION, "The following db.updateRole() method replaces the privileges and the roles for the inventoryControl role that exists in the products database. The method runs on the database that contains inventoryControl:", EXAMPLE, "use products\n" +
                            "db.updateRole(\n" +
                            "  \"inventoryControl\",\n" +
                            "  {\n" +
                            "    privileges:\n" +
                            "      [\n" +
                            "        {\n" +
                            "          resource: { db:\"products\", collection:\"clothing\" },\n" +
                            "          actions: [ \"update\", \"createCollection\", \"createIndex\"]\n" +
                            "        }\n" +
                            "      ],\n" +
                            "    roles:\n" +
                            "      [\n" +
                            "        {\n" +
                            "          role: \"read\",\n" +
                            "          db: \"products\"\n" +
                            "        }\n" +
                            "      ],\n" +
                            "  authenticationRestrictions: [ {\n" +
                            "        clientSource: [\"192.0.2.0\"],\n" +
                            "        serverAddress: [\"198.51.100.0\"]\n" +
                            "     }],    // Optional, added in MongoDB 3.6\n" +
                            "  },\n" +
                            "  { w:\"majority\" }\n" +
                            ")"
                    )
            ),

            new HelpEntry("dropRole", "function", "dropRole(rolename, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.dropRole/", DESCRIPTION, "Deletes a user-defined role from the database on which you run the method.", DESCRIPTION, "The following operations remove the readPrices role from the products database:", EXAMPLE, "use products\n" +
                            "db.dropRole( \"readPrices\", { w: \"majority\" } )"
                    )
            ),

            new HelpEntry("dropAllRoles", "function", "dropAllRoles(writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.dropAllRoles/", DESCRIPTION, "Deletes all user-defined roles on the database where you run the method.", DESCRIPTION, "The following operations drop all user-defined roles from the products database and uses a write concern of majority.", EXAMPLE, "use products\n" +
                            "db.dropAllRoles( { w: \"majority\" } )"
                    )
            ),

            new HelpEntry("grantPrivilegesToRole", "function", "grantPrivilegesToRole(rolename, privileges, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.grantPrivilegesToRole/", DESCRIPTION, "Grants additional privileges to a user-defined role.", DESCRIPTION, "The following db.grantPrivilegesToRole() operation grants two additional privileges to the role inventoryCntrl01, which exists on the products database. The operation is run on that database:", EXAMPLE, "use products\n" +
                            "db.grantPrivilegesToRole(\n" +
                            "  \"inventoryCntrl01\",\n" +
                            "  [\n" +
                            "    {\n" +
                            "      resource: { db: \"products\", collection: \"\" },\n" +
                            "      actions: [ \"insert\" ]\n" +
                            "    },\n" +
                            "    {\n" +
                            "      resource: { db: \"products\", collection: \"system.js\" },\n" +
                            "      actions: [ \"find\" ]\n" +
                            "    }\n" +
                            "  ],\n" +
                            "  { w: \"majority\" }\n" +
                            ")"
                    )
            ),

            new HelpEntry("revokePrivilegesFromRole", "function", "revokePrivilegesFromRole(rolename, privileges, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.revokePrivilegesFromRole/", DESCRIPTION, "Removes the specified privileges from the user-defined role on the database where the method runs.", DESCRIPTION, "The following operation removes multiple privileges from the associates role:", EXAMPLE, "db.revokePrivilegesFromRole(\n" +
                            "  \"associate\",\n" +
                            "  [\n" +
                            "    {\n" +
                            "       resource: { db: \"products\", collection: \"\" },\n" +
                            "       actions: [ \"createCollection\", \"createIndex\", \"find\" ]\n" +
                            "    },\n" +
                            "    {\n" +
                            "      resource: { db: \"products\", collection: \"orders\" },\n" +
                            "      actions: [ \"insert\" ]\n" +
                            "    }\n" +
                            "  ],\n" +
                            "  { w: \"majority\" }\n" +
                            ")"
                    )
            ),

            new HelpEntry("grantRolesToRole", "function", "grantRolesToRole(rolename, roles, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.grantRolesToRole/", DESCRIPTION, "Grants roles to a user-defined role.", DESCRIPTION, "The following grantRolesToRole() operation updates the productsReaderWriter role in the products database to inherit the privileges of productsReader role:", EXAMPLE, "use products\n" +
                            "db.grantRolesToRole(\n" +
                            "  \"productsReaderWriter\",\n" +
                            "  [ \"productsReader\" ],\n" +
                            "  { w: \"majority\" , wtimeout: 5000 }\n" +
                            ")"
                    )
            ),

            new HelpEntry("revokeRolesFromRole", "function", "revokeRolesFromRole(rolename, roles, writeConcern?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.revokeRolesFromRole/", DESCRIPTION, "Removes the specified inherited roles from a role.", DESCRIPTION, "The following db.revokeRolesFromRole() operation on the emea database removes two roles from the purchaseAgents role:", EXAMPLE, "use emea\n" +
                            "db.revokeRolesFromRole( \n" +
                            "  \"purchaseAgents\",\n" +
                            "  [\n" +
                            "    \"writeOrdersCollection\",\n" +
                            "    \"readOrdersCollection\"\n" +
                            "  ],\n" +
                            "  { w: \"majority\" , wtimeout: 5000 }\n" +
                            ")"
                    )
            ),

            new HelpEntry("getRole", "function", "getRole(rolename, { showPrivileges?, showBuiltinRoles? }?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getRole/", DESCRIPTION, "Returns the roles from which this role inherits privileges. Optionally, the method can also return all the role’s privileges.", DESCRIPTION, "The following operation returns role inheritance information for the role associate defined on the products database:", EXAMPLE, "use products\n" +
                            "db.getRole( \"associate\" )", DESCRIPTION, "The following operation returns role inheritance information and privileges for the role associate defined on the products database:", EXAMPLE, "use products\n" +
                            "db.getRole( \"associate\", { showPrivileges: true } )"
                    )
            ),

            new HelpEntry("getRoles", "function", "getRoles({ rolesInfo?, showPrivileges?, showBuiltinRoles? }?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.getRoles/", DESCRIPTION, "Returns information for all the roles in the database on which the command runs.", DESCRIPTION, "The following operations return documents for all the roles on the products database, including role privileges and built-in roles:", EXAMPLE, "db.getRoles({\n" +
                            "  rolesInfo: 1,\n" +
                            "  showPrivileges:true,\n" +
                            "  showBuiltinRoles: true\n" +
                            "})"
                    )
            ),

            new HelpEntry("addUser", "function", "addUser(document)"),

            new HelpEntry("adminCommand", "function", "adminCommand(command)"),

            new HelpEntry("currentOP", "function", "currentOP(operations?)"),

            new HelpEntry("dbEval", "function", "dbEval(function, arguments?)"),

            new HelpEntry("forceError", "function", "forceError()"),

            new HelpEntry("getLastErrorCmd", "function", "getLastErrorCmd()"),

            new HelpEntry("getSisterDB", "function", "getSisterDB(database)"),

            new HelpEntry("getSlaveOk", "function", "getSlaveOk()"),

            new HelpEntry("getWriteConcern", "function", "getWriteConcern()"
            )
                    .onlyIn(ServerProduct.MONGO),

            new HelpEntry("group", "function", "group(parameters)"),

            new HelpEntry("groupcmd", "function", "groupcmd(parameters)"),

            new HelpEntry("groupeval", "function", "groupeval(parameters)"),

            new HelpEntry("killOP", "function", "killOP(opid)"),

            new HelpEntry("serverBits", "function", "serverBits()"),

            new HelpEntry("setSlaveOk", "function", "setSlaveOk(ok?)"),

            new HelpEntry("setWriteConcern", "function", "setWriteConcern(writeConcern)"
            )
                    .onlyIn(ServerProduct.MONGO),

            new HelpEntry("tojson", "function", "tojson()"),

            new HelpEntry("toString", "function", "toString()"),

            new HelpEntry("unsetWriteConcern", "function", "unsetWriteConcern()"),

            new HelpEntry("watch", "function", "watch(pipeline?, options?)",
                    buildDocument(DocLinks.docs.baseUrl() + "db.watch/", DESCRIPTION, "For replica sets and sharded clusters only.\n" +
                            "Opens a change stream cursor for a database to report on all its non-system collections."
                    )
            )

    );


    // Shell completion entries, keyed by the scope in which they apply.
    public static final ImmutableMap COMMANDS_BY_SCOPE = ImmutableMap.builder()
            .put("root", ImmutableList.of(
                    new HelpEntry("rs", "object", ""),
                    new HelpEntry("sh", "object", ""),
                    new HelpEntry("db", "database", ""),
                    new HelpEntry("connect", "function", "connect(url, user?, password?)"),
                    new HelpEntry("cat", "function", "cat(filename)"),
                    new HelpEntry("version", "function", "version()"),
                    new HelpEntry("cd", "function", "cd(path)"),
                    new HelpEntry("sleep", "function", "sleep(timeout)"),
                    new HelpEntry("copyDbpath", "function", "copyDbpath()"),
                    new HelpEntry("resetDbpath", "function", "resetDbpath()"),
                    new HelpEntry("fuzzFile", "function", "fuzzFile(filename)"),
                    new HelpEntry("getHostName", "function", "getHostName()"),
                    new HelpEntry("getMemInfo", "function", "getMemInfo()"),
                    new HelpEntry("hostname", "function", "hostname()"),
                    new HelpEntry("_isWindows", "function", "_isWindows()"),
                    new HelpEntry("listFiles", "function", "listFiles()"),
                    new HelpEntry("load", "function", "load(filename)").versions(null, ExecutableVersion.of(0, 9, 0)),
                    new HelpEntry("ls", "function", "ls()"),
                    new HelpEntry("md5sumFile", "function", "md5sumFile(filename)"),
                    new HelpEntry("mkdir", "function", "mkdir(path)"),
                    new HelpEntry("pwd", "function", "pwd()"),
                    new HelpEntry("quit", "function", "quit()"),
                    new HelpEntry("_rand", "function", "_rand()"),
                    new HelpEntry("removeFile", "function", "removeFile(filename)"),
                    new HelpEntry("setVerboseShell", "function", "setVerboseShell(isVerbose?)"),
                    new HelpEntry("_srand", "function", "_srand()"),
                    new HelpEntry("print", "function", "print(text)")
            ))
            .put("root.db", shellMethodHelp)
            .put("collection_explain", ImmutableList.of(
                    new HelpEntry("aggregate", "function", "aggregate(pipeline, options?)", "aggregate([{|}])"),
                    new HelpEntry("count", "function", "count(query?, options?)").versions(null, ExecutableVersion.of(0, 7, 7)),
                    new HelpEntry("distinct", "function", "distinct(field, query?)").versions(null, ExecutableVersion.of(0, 7, 7)),
                    new HelpEntry("find", "function", "find(criteria?, projection?)", "find({|})"),
                    new HelpEntry("findAndModify", "function", "findAndModify(document)", "findAndModify({|})").versions(null, ExecutableVersion.of(0, 7, 7)),
                    new HelpEntry("group", "function", "group({ key, reduce, initial, keyf?, cond?, finalize? })"),
                    new HelpEntry("remove", "function", "remove(query, justOne?, writeConcern?)").versions(null, ExecutableVersion.of(0, 7, 7)),
                    new HelpEntry("update", "function", "update(query, update, options?)").versions(null, ExecutableVersion.of(0, 7, 7))
            ))
            .put("collection", ImmutableList.of(
                    new HelpEntry("help", "function", "help()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl(), DESCRIPTION, "Show help on collection methods.", DESCRIPTION, "The <collection> can be the name of an existing collection or a non-existing collection.")),
                    new HelpEntry("aggregate", "function", "aggregate(pipeline, options?)", "aggregate([{|}])", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.aggregate/", DESCRIPTION, "Calculates aggregate values for the data in a collection.", DESCRIPTION, "The following aggregation operation selects documents with status equal to \"A\", groups the matching documents by the cust_id field and calculates the total for each cust_id field from the sum of the amount field, and sorts the results by the total field in descending order:", EXAMPLE, "db.orders.aggregate([\n" +
                            "  { $match: { status: \"A\" } },\n" +
                            "  { $group: {\n" +
                            "    _id: \"$cust_id\",\n" +
                            "    total: { $sum: \"$amount\" }\n" +
                            "  } },\n" +
                            "  { $sort: { total: -1 } }\n" +
                            "])")),
                    new HelpEntry("bulkWrite", "function", "bulkWrite(operations, { writeConcern? , ordered? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.bulkWrite/", DESCRIPTION, "Performs multiple write operations with controls for order of execution.", DESCRIPTION, "bulkWrite() has the following syntax:", EXAMPLE, "db.collection.bulkWrite(\n" +
                            "  [ <operation 1>, <operation 2>, ... ],\n" +
                            "  {\n" +
                            "    writeConcern : <document>,\n" +
                            "    ordered : <boolean>\n" +
                            "  }\n" +
                            ")", DESCRIPTION, "The following code represents an unordered bulkWrite() with six operations:", EXAMPLE, "db.collection.bulkWrite(\n" +
                            "  [\n" +
                            "    { insertOne : <document> },\n" +
                            "    { updateOne : <document> },\n" +
                            "    { updateMany : <document> },\n" +
                            "    { replaceOne : <document> },\n" +
                            "    { deleteOne : <document> },\n" +
                            "    { deleteMany : <document> }\n" +
                            "  ],\n" +
                            "  { ordered : false }\n" +
                            ")")),
                    new HelpEntry("count", "function", "count(query?, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.count/", DESCRIPTION, "Returns the count of documents that would match a find() query. The db.collection.count() method does not perform the find() operation but instead counts and returns the number of results that match a query.", DESCRIPTION, "To count the number of all documents in the orders collection, use the following operation:", EXAMPLE, "db.orders.count()", DESCRIPTION, "Count the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012'):", EXAMPLE, "db.orders.count({\n" +
                            "  ord_dt: { $gt: new Date('01/01/2012') }\n" +
                            "})")),
                    new HelpEntry("countDocuments", "function", "countDocuments(query?, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.countDocuments/", DESCRIPTION, "Returns the count of documents that match the query for a collection or view.", DESCRIPTION, "Unlike db.collection.count(), db.collection.countDocuments() does not use the metadata \n" +
                            "to return the count. Instead, it performs an aggregation of the document to return an accurate count.", DESCRIPTION, "The following operation counts the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012') with the limit of 100:", EXAMPLE, "db.orders.countDocuments(\n" +
                            "  { ord_dt: { $gt: new Date('01/01/2012') } },\n" +
                            "  { limit: 100 }\n" +
                            ")")),
                    new HelpEntry("estimatedDocumentCount", "function", "estimatedDocumentCount(options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.estimatedDocumentCount/", DESCRIPTION, "Returns the count of all documents in a collection or view.", DESCRIPTION, "db.collection.estimatedDocumentCount() does not take a query filter\n" +
                            "and instead uses metadata to return the count for a collection.", DESCRIPTION, "The following example uses \n" +
                            "db.collection.estimatedDocumentCount()\n" +
                            " to retrieve the count of all documents in the orders collection:", EXAMPLE, "db.orders.estimatedDocumentCount({})")),
                    new HelpEntry("copyTo", "function", "copyTo(newCollection)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.copyTo/", DESCRIPTION, "Copies all documents from collection into newCollection using server-side JavaScript. If newCollection does not exist, MongoDB creates it.", DESCRIPTION, "The following operation copies all documents from the source collection into the target collection.", EXAMPLE, "db.source.copyTo(target)")),
                    new HelpEntry("createIndex", "function", "createIndex(keys, options?, commitQuorum?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.createIndex/", DESCRIPTION, "Creates indexes on collections.", DESCRIPTION, "The following example creates an ascending index on the field orderDate.", EXAMPLE, "db.collection.createIndex( { orderDate: 1 } )", DESCRIPTION, "The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).", EXAMPLE, "db.collection.createIndex(\n" +
                            "  { orderDate: 1, zipcode: -1 },\n" +
                            "  { },\n" +
                            "  \"majority\"    // commitQuorum parameter is added in MongoDB 4.4\n" +
                            ")")),
                    new HelpEntry("createIndexes", "function", "createIndexes([ keyPatterns ], options?, commitQuorum?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.createIndexes/", DESCRIPTION, "Creates one or more indexes on a collection.", DESCRIPTION, "The following example creates an ascending index on the field orderDate.", EXAMPLE, "db.collection.createIndex( { orderDate: 1 } )", DESCRIPTION, "The following example creates two indexes on the restaurants collection: an ascending index on the borough field and a 2dsphere index on the location field.", EXAMPLE, "db.restaurants.createIndexes(\n" +
                            "  [\n" +
                            "    {\"borough\": 1},\n" +
                            "    {\"location\": \"2dsphere\"}\n" +
                            "  ],\n" +
                            "  { },\n" +
                            "  \"majority\"    // commitQuorum parameter is added in MongoDB 4.4. It is supported in mongosh since v1.2.3\n" +
                            ")")),
                    new HelpEntry("dataSize", "function", "dataSize()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.dataSize/", DESCRIPTION, "The size of the collection. This method provides a wrapper around the size output of the collStats (i.e. db.collection.stats()) command.")),
                    new HelpEntry("deleteOne", "function", "deleteOne(filter, { writeConcern?, collation? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.deleteOne/", DESCRIPTION, "Removes a single document from a collection.", DESCRIPTION, "The following operation deletes the order with _id: ObjectId(\"563237a41a4d68582c2509da\"):", EXAMPLE, "try {\n" +
                            "  db.orders.deleteOne({\n" +
                            "    \"_id\" : ObjectId(\"563237a41a4d68582c2509da\")\n" +
                            "  });\n" +
                            "} catch (e) {\n" +
                            "  print(e);\n" +
                            "}", DESCRIPTION, "The following operation deletes the first document with expiryts greater than ISODate(\"2015-11-01T12:40:15Z\"):", EXAMPLE, "try {\n" +
                            "  db.orders.deleteOne({\n" +
                            "    \"expiryts\" : {\n" +
                            "      $lt: ISODate(\"2015-11-01T12:40:15Z\")\n" +
                            "    }\n" +
                            "  });\n" +
                            "} catch (e) {\n" +
                            "  print(e);\n" +
                            "}")),
                    new HelpEntry("deleteMany", "function", "deleteMany(filter, { writeConcern?, collation? }? )", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.deleteMany/", DESCRIPTION, "Removes all documents that match the filter from a collection.", DESCRIPTION, "The following operation deletes all documents where client : \"Crude Traders Inc.\":", EXAMPLE, "try {\n" +
                            "  db.orders.deleteMany({\n" +
                            "    \"client\" : \"Crude Traders Inc.\"\n" +
                            "  });\n" +
                            "} catch (e) {\n" +
                            "  print (e);\n" +
                            "}", DESCRIPTION, "The following operation deletes all documents where stock : \"Brent Crude Futures\" and limit is greater than 48.88:", EXAMPLE, "try {\n" +
                            "  db.orders.deleteMany({\n" +
                            "    \"stock\" : \"Brent Crude Futures\",\n" +
                            "    \"limit\" : { $gt : 48.88 }\n" +
                            "  });\n" +
                            "} catch (e) {\n" +
                            "  print (e);\n" +
                            "}")),
                    new HelpEntry("distinct", "function", "distinct(field, { collation? }? )", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.distinct/", DESCRIPTION, "Finds the distinct values for a specified field across a single collection and returns the results in an array.", DESCRIPTION, "The following example returns the distinct values for the field dept from all documents in the inventory collection:", EXAMPLE, "db.inventory.distinct( \"dept\" )", DESCRIPTION, "The following example returns the distinct values for the field sku, embedded in the item field, from the documents whose dept is equal to \"A\":", EXAMPLE, "db.inventory.distinct( \"item.sku\", { dept: \"A\" } )")),
                    new HelpEntry("drop", "function", "drop()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.drop/", DESCRIPTION, "Removes a collection from the database. The method also removes any indexes associated with the dropped collection.", DESCRIPTION, "db.collection.drop() has the form:", EXAMPLE, "db.collection.drop()", DESCRIPTION, "The following operation drops the students collection in the current database.", EXAMPLE, "db.students.drop()")),
                    new HelpEntry("hideIndex", "function", "hideIndex(index)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.hideIndex/", DESCRIPTION, "Hides an existing index from the query planner..", DESCRIPTION, "To hide an index, you must have featureCompatibilityVersion set to 4.4 or greater.", DESCRIPTION, "NOTE\n" +
                            "  You cannot hide the _id index.", DESCRIPTION, "To hide the index catIdx, you can use either the index name:", EXAMPLE, "db.pets.hideIndex( \"catIdx\" )", DESCRIPTION, "Or you can use the index specification document { \"cat\" : -1 }:", EXAMPLE, "db.pets.hideIndex( { \"cat\" : -1 } )")).versions(ExecutableVersion.of(4, 4, 0), null),
                    new HelpEntry("unhideIndex", "function", "unhideIndex(index)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.unhideIndex/", DESCRIPTION, "Unhides an existing index from the query planner..", DESCRIPTION, "To hide an index, you must have featureCompatibilityVersion set to 4.4 or greater.", DESCRIPTION, "To unhide the index catIdx, you can use either the index name:", EXAMPLE, "db.pets.unhideIndex( \"catIdx\" )", DESCRIPTION, "Or you can use the index specification document { \"cat\" : -1 }:", EXAMPLE, "db.pets.unhideIndex( { \"cat\" : -1 } )")).versions(ExecutableVersion.of(4, 4, 0), null),
                    new HelpEntry("dropIndex", "function", "dropIndex(index)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.dropIndex/", DESCRIPTION, "Drops or removes the specified index from a collection.", DESCRIPTION, "NOTE\n" +
                            "  You cannot drop the default index on the _id field.", DESCRIPTION, "To drop the index catIdx, you can use either the index name:", EXAMPLE, "db.pets.dropIndex( \"catIdx\" )", DESCRIPTION, "Or you can use the index specification document { \"cat\" : -1 }:", EXAMPLE, "db.pets.dropIndex( { \"cat\" : -1 } )")),
                    new HelpEntry("dropIndexes", "function", "dropIndexes(indexes?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.dropIndexes/", DESCRIPTION, "To drop all but the _id index from the collection, omit the parameter.\n\n" +
                            "To drop a single index, specify either the index name, the index specification document (unless the index is a text index), or an array of the index name. To drop a text index, specify the index name or an array of the index name instead of the index specification document.\n\n" +
                            "To drop multiple indexes (Available starting in MongoDB 4.2), specify an array of the index names.")),
                    new HelpEntry("ensureIndex", "function", "ensureIndex(keys, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.ensureIndex/", DESCRIPTION, "Removed in MongoDB 5.0.", DESCRIPTION, "Creates an index on the specified field if the index does not already exist.", DESCRIPTION, "The following example creates an ascending index on the field orderDate.", EXAMPLE, "db.collection.ensureIndex( { orderDate: 1 } )", DESCRIPTION, "The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).", EXAMPLE, "db.collection.ensureIndex( { orderDate: 1, zipcode: -1 } )")).removedVersions(ExecutableVersion.of(5, 0, 0), null),
                    new HelpEntry("explain", "function", "explain(verbosity?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.explain/", DESCRIPTION, "Returns information on the query plan for the following operations: aggregate(); count(); distinct(); find(); group(); remove(); and update() methods.", DESCRIPTION, "To use db.collection.explain(), append to db.collection.explain() the method(s) available to explain:", EXAMPLE, "db.products.explain().remove( { category: \"apparel\" }, { justOne: true } )")),
                    new HelpEntry("find", "function", "find(criteria?, projection?)", "find({|})", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.find/", DESCRIPTION, "Selects documents in a collection and returns a cursor to the selected documents.", DESCRIPTION, "The following query uses $gt to return documents where the value of qty is greater than 4.", EXAMPLE, "db.collection.find( { qty: { $gt: 4 } } )", DESCRIPTION, "The following operation uses dot notation to access fields in an embedded document.", EXAMPLE, "db.bios.find({\n" +
                            "  \"name.first\": \"Yukihiro\",\n" +
                            "  \"name.last\": \"Matsumoto\"\n" +
                            "})")),
                    new HelpEntry("findAndModify", "function", "findAndModify(document)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.findAndModify/", DESCRIPTION, "Modifies and returns a single document. By default, the returned document does not include the modifications made on the update. To return the document with the modifications made on the update, use the new option.", DESCRIPTION, "The following method updates and returns an existing document in the people collection where the document matches the query criteria:", EXAMPLE, "db.people.findAndModify({\n" +
                            "  query: { name: \"Tom\", state: \"active\", rating: { $gt: 10 } },\n" +
                            "  sort: { rating: 1 },\n" +
                            "  update: { $inc: { score: 1 } }\n" +
                            "})")),
                    new HelpEntry("findOne", "function", "findOne(criteria?, projection?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.findOne/", DESCRIPTION, "Returns one document that satisfies the specified query criteria.", DESCRIPTION, "The following operation returns a single document from the bios collection:", EXAMPLE, "db.bios.findOne()", DESCRIPTION, "The following operation returns the first matching document from the bios collection where either the field first in the embedded document name starts with the letter G or where the field birth is less than new Date('01/01/1945'):", EXAMPLE, "db.bios.findOne({\n" +
                            "  $or: [\n" +
                            "    { 'name.first' : /^G/ },\n" +
                            "    { birth: { $lt: new Date('01/01/1945') } }\n" +
                            "  ]\n" +
                            "})")),
                    new HelpEntry("findOneAndDelete", "function", "findOneAndDelete(filter, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndDelete/", DESCRIPTION, "Deletes a single document based on the filter and sort criteria, returning the deleted document.", DESCRIPTION, "The following operation finds the first document where name : M. Tagnum and deletes it:", EXAMPLE, "db.scores.findOneAndDelete(\n" +
                            "  { \"name\" : \"M. Tagnum\" }\n" +
                            ")", DESCRIPTION, "The following operation first finds all documents where name : \"A. MacDyver\". It then sorts by points ascending before deleting the document with the lowest points value:", EXAMPLE, "db.scores.findOneAndDelete(\n" +
                            "  { \"name\" : \"A. MacDyver\" },\n" +
                            "  { sort : { \"points\" : 1 } }\n" +
                            ")")),
                    new HelpEntry("findOneAndReplace", "function", "findOneAndReplace(filter, replacement, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndReplace/", DESCRIPTION, "Modifies and replaces a single document based on the filter and sort criteria.", DESCRIPTION, "The following operation finds the first document with score less than 20000 and replaces it:", EXAMPLE, "db.scores.findOneAndReplace(\n" +
                            "  { \"score\" : { $lt : 20000 } },\n" +
                            "  { \"team\" : \"Observant Badgers\", \"score\" : 20000 }\n" +
                            ")", DESCRIPTION, "The following operation sorts the result of the filter by score ascending, and replaces the lowest scoring document:", EXAMPLE, "db.scores.findOneAndReplace(\n" +
                            "  { \"score\" : { $lt : 20000 } },\n" +
                            "  { \"team\" : \"Observant Badgers\", \"score\" : 20000 },\n" +
                            "  { sort: { \"score\" : 1 } }\n" +
                            ")")),
                    new HelpEntry("findOneAndUpdate", "function", "findOneAndUpdate(filter, update, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndUpdate/", DESCRIPTION, "Updates a single document based on the filter and sort criteria.", DESCRIPTION, "The following operation finds the first document where name : R. Stiles and increments the score by 5:", EXAMPLE, "db.scores.findOneAndUpdate(\n" +
                            "  { \"name\" : \"R. Stiles\" },\n" +
                            "  { $inc: { \"points\" : 5 } }\n" +
                            ")", DESCRIPTION, "The following operation updates a document where name : \"A. MacGyver\". The operation sorts the matching documents by points ascending to update the matching document with the least points.", EXAMPLE, "db.scores.findOneAndUpdate(\n" +
                            "  { \"name\" : \"A. MacDyver\" },\n" +
                            "  { $inc : { \"points\" : 5 } },\n" +
                            "  { sort : { \"points\" : 1 } }\n" +
                            ")")),
                    new HelpEntry("getIndexes", "function", "getIndexes()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.getIndexes/", DESCRIPTION, "Returns an array that holds a list of documents that identify and describe the existing indexes on the collection.")),
                    new HelpEntry("getShardDistribution", "function", "getShardDistribution()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.getShardDistribution/", DESCRIPTION, "Prints the data distribution statistics for a sharded collection.", DESCRIPTION, "You must call the getShardDistribution() method on a sharded collection, as in the following example:", EXAMPLE, "db.myShardedCollection.getShardDistribution()")).versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("getShardVersion", "function", "getShardVersion()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.getShardVersion/", DESCRIPTION, "This method returns information regarding the state of data in a sharded cluster that is useful when diagnosing underlying issues with a sharded cluster.", DESCRIPTION, "For internal and diagnostic use only.")).versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("group", "function", "group({ key, reduce, initial, keyf?, cond?, finalize?, collation? })", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.group/", DESCRIPTION, "Removed in MongoDB 4.2", DESCRIPTION, "Groups documents in a collection by the specified keys and performs simple aggregation functions such as computing counts and sums.", DESCRIPTION, "NOTE\n" +
                            "Because db.collection.group() uses JavaScript, it is subject to a number of performance limitations. For most cases the $group operator in the aggregation pipeline provides a suitable alternative with fewer restrictions.", DESCRIPTION, "The following example groups by the ord_dt and item.sku fields, those documents that have ord_dt greater than 01/01/2011 and calculates the sum of the qty field for each grouping:", EXAMPLE, "db.orders.group({\n" +
                            "  key: { ord_dt: 1, 'item.sku': 1 },\n" +
                            "  cond: { ord_dt: { $gt: new Date( '01/01/2012' ) } },\n" +
                            "  reduce: function( curr, result ) {\n" +
                            "      result.total += curr.item.qty;\n" +
                            "    },\n" +
                            "  initial: { total : 0 }\n" +
                            "})")).products(new ServerProduct[]{ServerProduct.MONGO}).removedVersions(ExecutableVersion.of(4, 2, 0), null),
                    new HelpEntry("insert", "function", "insert(document, { writeConcern?, ordered? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.insert/", DESCRIPTION, "Inserts a document or documents into a collection.", DESCRIPTION, "In the following example, the document passed to the insert() method does not contain the _id field:", EXAMPLE, "db.products.insert( { item: \"card\", qty: 15 } )", DESCRIPTION, "The following example performs a bulk insert of three documents by passing an array of documents to the insert() method.", EXAMPLE, "db.products.insert([\n" +
                            "  { _id: 11, item: \"pencil\", qty: 50, type: \"no.2\" },\n" +
                            "  { item: \"pen\", qty: 20 },\n" +
                            "  { item: \"eraser\", qty: 25 }\n" +
                            "])")),
                    new HelpEntry("insertOne", "function", "insertOne(document, { writeConcern? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.insertOne/", DESCRIPTION, "Inserts a document into a collection.", DESCRIPTION, "In the following example, the document passed to the insertOne() method does not contain the _id field:", EXAMPLE, "try {\n" +
                            "  db.products.insertOne( { item: \"card\", qty: 15 } );\n" +
                            "} catch (e) {\n" +
                            "  print (e);\n" +
                            "};")),
                    new HelpEntry("insertMany", "function", "insertMany(documents, { writeConcern?, ordered? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.insertMany/", DESCRIPTION, "Inserts multiple documents into a collection.", DESCRIPTION, "The following example uses db.collection.insertMany() to insert documents that do not contain the _id field:", EXAMPLE, "try {\n" +
                            "  db.products.insertMany([\n" +
                            "    { item: \"card\", qty: 15 },\n" +
                            "    { item: \"envelope\", qty: 20 },\n" +
                            "    { item: \"stamps\" , qty: 30 }\n" +
                            "  ]);\n" +
                            "} catch (e) {\n" +
                            "  print (e);\n" +
                            "}")),
                    new HelpEntry("isCapped", "function", "isCapped()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.isCapped/", DESCRIPTION, "Returns true if the collection is a capped collection, otherwise returns false.")),
                    new HelpEntry("latencyStats", "function", "latencyStats({ histograms? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.latencyStats/", DESCRIPTION, "Returns latency statistics for a given collection. It is a wrapper around $collStats.")).versions(ExecutableVersion.of(3, 4, 0), null),
                    new HelpEntry("mapReduce", "function", "mapReduce(map, reduce, options)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.mapReduce/", DESCRIPTION, "The db.collection.mapReduce() method allows you to run map-reduce aggregation operations over a collection.", DESCRIPTION, "Perform the map-reduce operation on the orders collection to group by the cust_id, and calculate the sum of the price for each cust_id:", EXAMPLE, "var mapFunction1 = function() {\n" +
                            "  emit(this.cust_id, this.price);\n" +
                            "};\n" +
                            "var reduceFunction1 = function(keyCustId, valuesPrices) {\n" +
                            " return Array.sum(valuesPrices);\n" +
                            "};\n" +
                            "db.orders.mapReduce(\n" +
                            "  mapFunction1,\n" +
                            "  reduceFunction1,\n" +
                            "  { out: \"map_reduce_example\" }\n" +
                            ")", DESCRIPTION, "This operation outputs the results to a collection named map_reduce_example.")).versions(null, ExecutableVersion.of(0, 4, 0)),
                    new HelpEntry("reIndex", "function", "reIndex()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.reIndex/", DESCRIPTION, "The db.collection.reIndex() drops all indexes on a collection and recreates them. This operation may be expensive for collections that have a large amount of data and/or a large number of indexes.", DESCRIPTION, "Call this method, which takes no arguments, on a collection object. For example:", EXAMPLE, "db.collection.reIndex()")),
                    new HelpEntry("replaceOne", "function", "replaceOne(filter, replacement, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.replaceOne/", DESCRIPTION, "Replaces a single document within the collection based on the filter.", DESCRIPTION, "The following operation replaces a single document where name: \"Central Perk Cafe\":", EXAMPLE, "try {\n" +
                            "  db.restaurant.replaceOne(\n" +
                            "    { \"name\" : \"Central Perk Cafe\" },\n" +
                            "    { \"name\" : \"Central Pork Cafe\", \"Borough\" : \"Manhattan\" }\n" +
                            "  );\n" +
                            "} catch (e){\n" +
                            "  print(e);\n" +
                            "}", DESCRIPTION, "The following operation attempts to replace the document with name : \"Pizza Rat's Pizzaria\", with upsert : true:", EXAMPLE, "try {\n" +
                            "  db.restaurant.replaceOne(\n" +
                            "    { \"name\" : \"Pizza Rat's Pizzaria\" },\n" +
                            "    { \"_id\": 4, \"name\" : \"Pizza Rat's Pizzaria\", \"Borough\" : \"Manhattan\", \"violations\" : 8 },\n" +
                            "    { upsert: true }\n" +
                            "  );\n" +
                            "} catch (e){\n" +
                            "  print(e);\n" +
                            "}")),
                    new HelpEntry("remove", "function", "remove(query, { justOne?, writeConcern?, collation? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.remove/", DESCRIPTION, "Removes documents from a collection.", DESCRIPTION, "To remove all documents in a collection, call the remove method with an empty query document {}. The following operation deletes all documents from the bios collection:", EXAMPLE, "db.bios.remove( { } )", DESCRIPTION, "The following operation removes all the documents from the collection products where qty is greater than 20:", EXAMPLE, "db.products.remove( { qty: { $gt: 20 } } )")),
                    new HelpEntry("renameCollection", "function", "renameCollection(target, dropTarget?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.renameCollection/", DESCRIPTION, "Renames a collection.", DESCRIPTION, "Call the db.collection.renameCollection() method on a collection object. For example:", EXAMPLE, "db.rrecord.renameCollection(\"record\")", DESCRIPTION, "This operation will rename the rrecord collection to record. If the target name (i.e. record) is the name of an existing collection, then the operation will fail.")),
                    new HelpEntry("save", "function", "save(document, { writeConcern? }?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.save/", DESCRIPTION, "Updates an existing document or inserts a new document, depending on its document parameter.", DESCRIPTION, "In the following example, save() method performs an insert since the document passed to the method does not contain the _id field:", EXAMPLE, "db.products.save( { item: \"book\", qty: 40 } )", DESCRIPTION, "In the following example, save() performs an update with upsert:true since the document contains an _id field:", EXAMPLE, "db.products.save( { _id: 100, item: \"water\", qty: 30 } )")).products(new ServerProduct[]{ServerProduct.MONGO}),
                    new HelpEntry("stats", "function", "stats(scale?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.stats/", DESCRIPTION, "Returns statistics about the collection.", DESCRIPTION, "The following operation returns stats on the restaurants collection:", EXAMPLE, "db.restaurants.stats()", DESCRIPTION, "The following operation changes the scale of data from bytes to kilobytes by specifying a scale of 1024:", EXAMPLE, "db.restaurants.stats( { scale : 1024 } )")),
                    new HelpEntry("storageSize", "function", "storageSize()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.storageSize/", DESCRIPTION, "The total amount of storage allocated to this collection for document storage.")),
                    new HelpEntry("totalSize", "function", "totalSize()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.totalSize/", DESCRIPTION, "The total size in bytes of the data in the collection plus the size of every indexes on the collection.")),
                    new HelpEntry("totalIndexSize", "function", "totalIndexSize()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.totalIndexSize/", DESCRIPTION, "The total size of all indexes for the collection. ")),
                    new HelpEntry("update", "function", "update(query, update, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.update/", DESCRIPTION, "Modifies an existing document or documents in a collection.", DESCRIPTION, "The following operation uses the $inc operator to increment the stock field; and the $set operator to replace the value of the item field, the publisher field in the info embedded document, the tags field, and the second element in the ratings array.", EXAMPLE, "db.books.update(\n" +
                            "  { _id: 1 },\n" +
                            "  {\n" +
                            "    $inc: { stock: 5 },\n" +
                            "    $set: {\n" +
                            "      item: \"ABC123\",\n" +
                            "      \"info.publisher\": \"2222\",\n" +
                            "      tags: [ \"software\" ],\n" +
                            "      \"ratings.1\": { by: \"xyz\", rating: 3 }\n" +
                            "    }\n" +
                            "  }\n" +
                            ")", DESCRIPTION, "The following operation uses the $unset operator to remove the tags field:", EXAMPLE, "db.books.update( { _id: 1 }, { $unset: { tags: 1 } } )")),
                    new HelpEntry("updateOne", "function", "updateOne(filter, update, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.updateOne/", DESCRIPTION, "Updates a single document within the collection based on the filter.", DESCRIPTION, "The following operation updates a single document where name: \"Central Perk Cafe\" with the violations field:", EXAMPLE, "try {\n" +
                            "  db.restaurant.updateOne(\n" +
                            "    { \"name\" : \"Central Perk Cafe\" },\n" +
                            "    { $set: { \"violations\" : 3 } }\n" +
                            "  );\n" +
                            "} catch (e) {\n" +
                            "  print(e);\n" +
                            "}", DESCRIPTION, "The following operation attempts to update the document with name : \"Pizza Rat's Pizzaria\", while upsert: true :", EXAMPLE, "try {\n" +
                            "  db.restaurant.updateOne(\n" +
                            "    { \"name\" : \"Pizza Rat's Pizzaria\" },\n" +
                            "    { $set: {\"_id\" : 4, \"violations\" : 7, \"borough\" : \"Manhattan\" } },\n" +
                            "    { upsert: true }\n" +
                            "  );\n" +
                            "} catch (e) {\n" +
                            "  print(e);\n" +
                            "}")),
                    new HelpEntry("updateMany", "function", "updateMany(filter, update, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.updateMany/", DESCRIPTION, "Updates multiple documents within the collection based on the filter.", DESCRIPTION, "The following operation updates all documents where violations are greater than 4 and $set a flag for review:", EXAMPLE, "try {\n" +
                            "  db.restaurant.updateMany(\n" +
                            "    { violations: { $gt: 4 } },\n" +
                            "    { $set: { \"Review\" : true } }\n" +
                            "  );\n" +
                            "} catch (e) {\n" +
                            "  print(e);\n" +
                            "}")),
                    new HelpEntry("validate", "function", "validate(documents?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.validate/", DESCRIPTION, "Validates a collection.", DESCRIPTION, "The method scans a collection’s data structures for correctness and returns a single document that describes the relationship between the logical collection and the physical representation of the data.", DESCRIPTION, "The db.collection.validate() method has the following syntax:", DESCRIPTION, "db.collection.validate({\n" +
                            "   full: <boolean>,    // Optional\n" +
                            "   repair: <boolean>    // Optional, added in MongoDB 5.0\n" +
                            "})")).versions(null, ExecutableVersion.of(0, 4, 0)),
                    new HelpEntry("getPlanCache", "function", "getPlanCache()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.getPlanCache/", DESCRIPTION, "Returns an interface to access the query plan cache for a collection. The interface provides methods to view and clear the query plan cache.")).versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("initializeOrderedBulkOp", "function", "initializeOrderedBulkOp()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.initializeOrderedBulkOp/", DESCRIPTION, "Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an ordered list of write operations that MongoDB executes in bulk.", DESCRIPTION, "The following initializes a Bulk() operations builder on the users collection, adds a series of write operations, and executes the operations:", EXAMPLE, "var bulk = db.users.initializeOrderedBulkOp();\n" +
                            "bulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\n" +
                            "bulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\n" +
                            "bulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\n" +
                            "bulk.find( { status: \"D\" } ).remove();\n" +
                            "bulk.find( { status: \"P\" } ).update( { $set: { comment: \"Pending\" } } );\n" +
                            "bulk.execute();")).versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("initializeUnorderedBulkOp", "function", "initializeUnorderedBulkOp()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.initializeUnorderedBulkOp/", DESCRIPTION, "Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an unordered list of write operations that MongoDB executes in bulk.", DESCRIPTION, "The following initializes a Bulk() operations builder and adds a series of insert operations to add multiple documents:", EXAMPLE, "var bulk = db.users.initializeUnorderedBulkOp();\n" +
                            "bulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\n" +
                            "bulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\n" +
                            "bulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\n" +
                            "bulk.execute();")).versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("watch", "function", "watch(pipeline?, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "db.collection.watch/", DESCRIPTION, "For replica sets and sharded clusters only\n" +
                            "Opens a change stream cursor on the collection.\n"))
            ))
            .put("query-cursor", ImmutableList.of(
                    new HelpEntry("_addSpecial", "function", "_addSpecial(name, value)"),
                    new HelpEntry("addOption", "function", "addOption(flag)"),
                    new HelpEntry("batchSize", "function", "batchSize(size)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.batchSize/", DESCRIPTION, "Specifies the number of documents to return in each batch of the response from the MongoDB instance. In most cases, modifying the batch size will not affect the user or the application, as the MongoDB Shell and most drivers return results as if MongoDB returned a single batch.", DESCRIPTION, "The following example sets the batch size for the results of a query (i.e. find()) to 10. The batchSize() method does not change the output in the MongoDB Shell, which, by default, iterates over the first 20 documents.", EXAMPLE, "db.inventory.find().batchSize(10)")).versions(null, ExecutableVersion.of(0, 7, 7)),
                    new HelpEntry("close", "function", "close()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.close/", DESCRIPTION, "Instructs the server to close a cursor and free associated server resources.", DESCRIPTION, "The server will automatically close cursors that have no remaining results, as well as cursors that have been idle for a period of time and lack the cursor.noCursorTimeout() option.")),
                    new HelpEntry("collation", "function", "collation(<collation document>)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.collation/", DESCRIPTION, "Specifies the collation for the cursor returned by the db.collection.find(). To use, append to the db.collection.find().", DESCRIPTION, "The following operation specifies a query filter of 'x: \"a\"'. The operation also includes a collation option with 'locale: \"en_US\"' (US English locale) and 'strength: 1' (compare base characters only; i.e. ignore case and diacritics):", EXAMPLE, "db.foo.find( { x: \"a\" } ).collation( {\n" +
                            "  locale: \"en_US\",\n" +
                            "  strength: 1\n" +
                            "} )")).versions(ExecutableVersion.of(3, 4, 0), null),
                    new HelpEntry("comment", "function", "comment(comment)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.comment/", DESCRIPTION, "Adds a comment field to the query.", DESCRIPTION, "The following operation attaches a comment to a query on the restaurants collection:", EXAMPLE, "db.restaurants.find(\n" +
                            "  { \"borough\" : \"Manhattan\" }\n" +
                            ").comment( \"Find all Manhattan restaurants\" )")),
                    new HelpEntry("count", "function", "count(applySkipLimit?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.count/", DESCRIPTION, "Counts the number of documents referenced by a cursor.", DESCRIPTION, "The following operation counts the number of all documents in the orders collection:", EXAMPLE, "db.orders.find().count()", DESCRIPTION, "The following operation counts the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012') taking into account the effect of the limit(5):", EXAMPLE, "db.orders.find({\n" +
                            "  ord_dt: { $gt: new Date('01/01/2012') }\n" +
                            "}).limit(5).count(true)")),
                    new HelpEntry("explain", "function", "explain(verbosity?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.explain/", DESCRIPTION, "Provides information on the query plan for the db.collection.find() method.", DESCRIPTION, "The following example runs cursor.explain() in \u201cexecutionStats\u201d verbosity mode to return the query planning and execution information for the specified db.collection.find() operation:", EXAMPLE, "db.products.find(\n" +
                            "  { quantity: { $gt: 50 }, category: \"apparel\" }\n" +
                            ").explain(\"executionStats\")")),
                    new HelpEntry("forEach", "function", "forEach(function)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.forEach/", DESCRIPTION, "Iterates the cursor to apply a JavaScript function to each document from the cursor.", DESCRIPTION, "The following example invokes the forEach() method on the cursor returned by find() to print the name of each user in the collection:", EXAMPLE, "db.users.find().forEach(function(myDoc) {\n" +
                            "print( \"user: \" + myDoc.name );\n" +
                            "});")),
                    new HelpEntry("hasNext", "function", "hasNext()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.hasNext/", DESCRIPTION, "cursor.hasNext() returns true if the cursor returned by the db.collection.find() query can iterate further to return more documents.")),
                    new HelpEntry("hint", "function", "hint(index)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.hint/", DESCRIPTION, "Call this method on a query to override MongoDB’s default index selection and query optimization process.", DESCRIPTION, "The following example returns all documents in the collection named users using the index on the age field.", EXAMPLE, "db.users.find().hint( { age: 1 } )", DESCRIPTION, "You can also specify the index using the index name:", EXAMPLE, "db.users.find().hint( \"age_1\" )")),
                    new HelpEntry("itcount", "function", "itcount()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.itcount/", DESCRIPTION, "Counts the number of documents remaining in a cursor.")),
                    new HelpEntry("limit", "function", "limit(maxNumDocuments)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.limit/", DESCRIPTION, "Use the limit() method on a cursor to specify the maximum number of documents the cursor will return.", DESCRIPTION, "Use limit() to maximize performance and prevent MongoDB from returning more results than required for processing.")),
                    new HelpEntry("map", "function", "map(function)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.map/", DESCRIPTION, "Applies function to each document visited by the cursor and collects the return values from successive application into an array.", EXAMPLE, "db.users.find().map(function(u) {\n" +
                            "  return u.name;\n" +
                            "});")),
                    new HelpEntry("maxScan", "function", "maxScan(maxScan)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.maxScan/", DESCRIPTION, "Removed in MongoDB 4.2", DESCRIPTION, "Specifies a maximum number of documents or index keys the query plan will scan. Once the limit is reached, the query terminates execution and returns the current batch of results.", DESCRIPTION, "Assuming this query were answered with a collection scan, the following limits the number of documents to scan to 5:", EXAMPLE, "db.collection.find({\n" +
                            "  \"status\" : \"OK\"\n" +
                            "}).maxScan(5)")).products(new ServerProduct[]{ServerProduct.MONGO}).removedVersions(ExecutableVersion.of(4, 2, 0), null),
                    new HelpEntry("maxTimeMS", "function", "maxTimeMS(timeLimit)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.maxTimeMS/", DESCRIPTION, "Specifies a cumulative time limit in milliseconds for processing operations on a cursor.", DESCRIPTION, "The following query specifies a time limit of 50 milliseconds:", EXAMPLE, "db.collection.find({\n" +
                            "  description: /August [0-9]+, 1969/\n" +
                            "}).maxTimeMS(50)")),
                    new HelpEntry("maxAwaitTimeMS", "function", "maxAwaitTimeMS(timeLimit)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.maxAwaitTimeMS/", DESCRIPTION, "Specifies the maximum time for the server to wait for new documents that match a tailable cursor query on a capped collection.", DESCRIPTION, "The following example Queries the capped sales collection to find agent Mary Kay's weekly sales totals::", EXAMPLE, "db.sales.find(\n" +
                            "   { agent: \"Mary Kay\" },\n" +
                            "   { _id: 0, agent: 1, weeklyTotal: 1}\n" +
                            ").tailable({ \n" +
                            "awaitData: true \n" +
                            "}).maxAwaitTimeMS(1000)")).versions(null, ExecutableVersion.of(0, 4, 0)),
                    new HelpEntry("max", "function", "max(<index bounds>)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.max/", DESCRIPTION, "Specifies the exclusive upper bound for a specific index in order to constrain the results of find(). max() provides a way to specify an upper bound on compound key indexes.", DESCRIPTION, "Using the ordering of { item: 1, type: 1 } index, max() limits the query to the documents that are below the bound of item equal to apple and type equal to jonagold:", EXAMPLE, "db.products.find().max({\n" +
                            "  item: 'apple', type: 'jonagold'\n" +
                            "}).hint({\n" +
                            "  item: 1, type: 1\n" +
                            "})")),
                    new HelpEntry("min", "function", "min(<index bounds>)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.min/", DESCRIPTION, "Specifies the inclusive lower bound for a specific index in order to constrain the results of find(). min() provides a way to specify lower bounds on compound key indexes.", DESCRIPTION, "Using the ordering of the { item: 1, type: 1 } index, min() limits the query to the documents that are at or above the index key bound of item equal to apple and type equal to jonagold, as in the following:", EXAMPLE, "db.products.find().min({\n" +
                            "  item: 'apple', type: 'jonagold'\n" +
                            "}).hint({\n" +
                            "  item: 1, type: 1\n" +
                            "})")),
                    new HelpEntry("next", "function", "next()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.next/", DESCRIPTION, "The next document in the cursor returned by the db.collection.find() method.")),
                    new HelpEntry("noCursorTimeout", "function", "noCursorTimeout()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.noCursorTimeout/", DESCRIPTION, "Instructs the server to avoid closing a cursor automatically after a period of inactivity.")),
                    new HelpEntry("objsLeftInBatch", "function", "objsLeftInBatch()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.objsLeftInBatch/", DESCRIPTION, "cursor.objsLeftInBatch() returns the number of documents remaining in the current batch.")),
                    new HelpEntry("readConcern", "function", "readConcern(level)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.readConcern/", DESCRIPTION, "Specify a read concern for the db.collection.find() method.")),
                    new HelpEntry("readPref", "function", "readPref(mode, tagSet?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.readPref/", DESCRIPTION, "Append readPref() to a cursor to control how the client routes the query to members of the replica set.", DESCRIPTION, "NOTE\n" +
                            "  You must apply readPref() to the cursor before retrieving any documents from the database.")),
                    new HelpEntry("returnKey", "function", "returnKey()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.returnKey/", DESCRIPTION, "Modifies the cursor to return index keys rather than the documents.")),
                    new HelpEntry("showDiskLoc", "function", "showDiskLoc()"),
                    new HelpEntry("showRecordId", "function", "showRecordId()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.showRecordId/", DESCRIPTION, "Modifies the output of a query by adding a field $recordId to matching documents. $recordId is the internal key which uniquely identifies a document in a collection.", DESCRIPTION, "The following operation appends the showRecordId() method to the db.collection.find() method in order to include storage engine record information in the matching documents:", EXAMPLE, "db.collection.find(\n" +
                            "  { a: 1 }\n" +
                            ").showRecordId()")),
                    new HelpEntry("size", "function", "size()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.size/", DESCRIPTION, "A count of the number of documents that match the db.collection.find() query after applying any cursor.skip() and cursor.limit() methods.")),
                    new HelpEntry("skip", "function", "skip(numDocumentsToSkip)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.skip/", DESCRIPTION, "Call the cursor.skip() method on a cursor to control where MongoDB begins returning results.", DESCRIPTION, "NOTE\n" +
                            "  You must apply cursor.skip() to the cursor before retrieving any documents from the database.")),
                    new HelpEntry("snapshot", "function", "snapshot()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.snapshot/", DESCRIPTION, "Append the snapshot() method to a cursor to toggle the “snapshot” mode.", DESCRIPTION, "This ensures that the query will not return a document multiple times, even if intervening write operations result in a move of the document  due to the growth in document size.")),
                    new HelpEntry("sort", "function", "sort(sort)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.sort/", DESCRIPTION, "Specifies the order in which the query returns matching documents.", DESCRIPTION, "The following query specifies a sort on the amount field in descending order.", EXAMPLE, "db.orders.find().sort({ amount: -1 })", DESCRIPTION, "The following query specifies the sort order using the fields from an embedded document item. The query sorts first by the category field in ascending order, and then within each category, by the type field in ascending order.", EXAMPLE, "db.orders.find().sort(\n" +
                            "  { \"item.category\": 1, \"item.type\": 1 }\n" +
                            ")")),
                    new HelpEntry("tailable", "function", "tailable(isAwaitData)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.tailable/", DESCRIPTION, "Marks the cursor as tailable. A tailable cursor performs a collection scan over a capped collection. It remains open even after reaching the end of the collection. Applications can continue to iterate the tailable cursor as new data is inserted into the collection.", DESCRIPTION, "For use against a capped collection only. Using tailable against a non-capped collection will return an error.")),
                    new HelpEntry("toArray", "function", "toArray()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.toArray/", DESCRIPTION, "The toArray() method returns an array that contains all the documents from a cursor.", DESCRIPTION, "The method iterates completely the cursor, loading all the documents into RAM and exhausting the cursor.")),
                    new HelpEntry("allowPartialResults", "function", "allowPartialResults()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.allowPartialResults/", DESCRIPTION, "When used with db.collection.find() operations against a sharded collection, returns partial results, rather than an error, if one or more queried shards are unavailable.")),
                    new HelpEntry("allowDiskUse", "function", "allowDiskUse()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.allowDiskUse/", DESCRIPTION, "allowDiskUse() is used to either allow or prohibit writing temporary files on disk when a pipeline stage exceeds the 100 megabyte limit.", DESCRIPTION, "Starting in MongoDB 6.0, operations that require greater than 100 megabytes of memory automatically write data to temporary files by default.", DESCRIPTION, "allowDiskUse() has the following form:", EXAMPLE, "db.collection.find(<match>)\n" +
                            "     .sort(<sort>)\n" +
                            "     .allowDiskUse()")).products(new ServerProduct[]{ServerProduct.MONGOSH})
            ))
            .put("command-cursor", ImmutableList.of(
                    new HelpEntry("close", "function", "close()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.close/", DESCRIPTION, "Instructs the server to close a cursor and free associated server resources.", DESCRIPTION, "The server will automatically close cursors that have no remaining results, as well as cursors that have been idle for a period of time and lack the cursor.noCursorTimeout() option.")),
                    new HelpEntry("forEach", "function", "forEach(function)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.forEach/", DESCRIPTION, "Iterates the cursor to apply a JavaScript function to each document from the cursor.", DESCRIPTION, "The following example invokes the forEach() method on the cursor returned by find() to print the name of each user in the collection:", EXAMPLE, "db.users.find().forEach(function(myDoc) {\n" +
                            "print( \"user: \" + myDoc.name );\n" +
                            "});")),
                    new HelpEntry("hasNext", "function", "hasNext()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.hasNext/", DESCRIPTION, "cursor.hasNext() returns true if the cursor returned by the db.collection.find() query can iterate further to return more documents.")),
                    new HelpEntry("itcount", "function", "itcount()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.itcount/", DESCRIPTION, "Counts the number of documents remaining in a cursor.")),
                    new HelpEntry("next", "function", "next()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.next/", DESCRIPTION, "The next document in the cursor returned by the db.collection.find() method.")),
                    new HelpEntry("objsLeftInBatch", "function", "objsLeftInBatch()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.objsLeftInBatch/", DESCRIPTION, "cursor.objsLeftInBatch() returns the number of documents remaining in the current batch.")),
                    new HelpEntry("toArray", "function", "toArray()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.toArray/", DESCRIPTION, "The toArray() method returns an array that contains all the documents from a cursor.", DESCRIPTION, "The method iterates completely the cursor, loading all the documents into RAM and exhausting the cursor."))
            ))
            .put("prettyable", ImmutableList.of(
                    new HelpEntry("pretty", "function", "pretty()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "cursor.pretty/", DESCRIPTION, "Configures the cursor to display results in an easy-to-read format."))
            ))
            .put("database", shellMethodHelp)
            .put("planCache", ImmutableList.of(
                    new HelpEntry("help", "function", "help()").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("listQueryShapes", "function", "listQueryShapes()").products(new ServerProduct[]{ServerProduct.MONGO}).removedVersions(ExecutableVersion.of(4, 4, 0), null),
                    new HelpEntry("getPlansByQuery", "function", "getPlansByQuery(query, projection?, sort?)").products(new ServerProduct[]{ServerProduct.MONGO}).removedVersions(ExecutableVersion.of(4, 4, 0), null),
                    new HelpEntry("clearPlansByQuery", "function", "clearPlansByQuery(query, projection?, sort?)").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("clear", "function", "clear()").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("list", "function", "list(<pipeline>)").versions(ExecutableVersion.of(4, 4, 0), ExecutableVersion.of(0, 3, 1))
            ))
            .put("bulk", ImmutableList.of(
                    new HelpEntry("insert", "function", "insert(document)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("find", "function", "find(query)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("execute", "function", "execute(writeConcern?)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("getOperations", "function", "getOperations()").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("tojson", "function", "tojson()").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("toString", "function", "toString()").versions(null, ExecutableVersion.of(0, 2, 2))
            ))
            .put("bulk_find", ImmutableList.of(
                    new HelpEntry("collation", "function", "collation(document)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("removeOne", "function", "removeOne()").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("remove", "function", "remove()").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("replaceOne", "function", "replaceOne(document)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("updateOne", "function", "updateOne(update)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("update", "function", "update(update)").versions(null, ExecutableVersion.of(0, 2, 2)),
                    new HelpEntry("upsert", "function", "upsert()").versions(null, ExecutableVersion.of(0, 2, 2))
            ))
            .put("bulk_find_upsert", ImmutableList.of(
                    new HelpEntry("update", "function", "update(update)"),
                    new HelpEntry("updateOne", "function", "updateOne(update)"),
                    new HelpEntry("replaceOne", "function", "replaceOne(document)")
            ))
            .put("root.rs", ImmutableList.of(
                    new HelpEntry("add", "function", "add(host, arbiterOnly?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("addArb", "function", "addArb(host)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("conf", "function", "conf()").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("freeze", "function", "freeze(seconds)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("help", "function", "help()"),
                    new HelpEntry("initiate", "function", "initiate(configuration?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("printReplicationInfo", "function", "printReplicationInfo()").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()").versions(ExecutableVersion.of(0, 5, 0), null).removedVersions(ExecutableVersion.of(4, 4, 1), null).products(new ServerProduct[]{ServerProduct.MONGO}),
                    new HelpEntry("printSecondaryReplicationInfo", "function", "printSecondaryReplicationInfo()").versions(ExecutableVersion.of(4, 4, 1), null),
                    new HelpEntry("reconfig", "function", "reconfig(configuration, force?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("reconfigForPSASet", "function", "reconfigForPSASet( memberIndex, config, options?)").versions(ExecutableVersion.of(5, 0, 0), null),
                    new HelpEntry("remove", "function", "remove(hostname)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("slaveOk", "function", "slaveOk()"),
                    new HelpEntry("status", "function", "status()").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("stepDown", "function", "stepDown(stepDownSecs?, secondaryCatchUpPeriodSecs?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("syncFrom", "function", "syncFrom(host)").versions(null, ExecutableVersion.of(0, 5, 0))
            ))
            .put("root.sh", ImmutableList.of(
                    new HelpEntry("_adminCommand", "function", "_adminCommand(command, checkMongos)"),
                    new HelpEntry("balancerCollectionStatus", "function", "balancerCollectionStatus(namespace)").versions(ExecutableVersion.of(4, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("getBalancerLockDetails", "function", "getBalancerLockDetails()"),
                    new HelpEntry("getShardedDataDistribution", "function", "getShardedDataDistribution()", buildDocument(DocLinks.STAGE_REFERENCE.getUrl() + "shardedDataDistribution/", DESCRIPTION, "Runs the $shardedDataDistribution aggregation stage and returns a cursor for the result")).products(new ServerProduct[]{ServerProduct.MONGOSH}).versions(null, ExecutableVersion.of(1, 6, 0)),
                    new HelpEntry("_checkFullName", "function", "_checkFullName(namespace)"),
                    new HelpEntry("_checkMongos", "function", "_checkMongos()"),
                    new HelpEntry("_lastMigration", "function", "_lastMigration(namespace)"),
                    new HelpEntry("addShard", "function", "addShard(host)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("addShardTag", "function", "addShardTag(shard, tag)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("addShardToZone", "function", "addShardToZone(shard, zone)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("addTagRange", "function", "addTagRange(namespace, min, max, tag)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("enableAutoSplit", "function", "enableAutoSplit()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "ensableAutoSplit/", DESCRIPTION, "Enables the autosplit flag in the config.settings collection. When auto-splitting is enabled for a sharded cluster, MongoDB automatically splits chunks based on the shard key values the chunk represents to keep the chunks from growing too large.", DESCRIPTION, "You can only run sh.enableAutoSplit() from a mongosh session that is connected to a mongos instance.")).products(new ServerProduct[]{ServerProduct.MONGOSH}).versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("disableAutoSplit", "function", "disableAutoSplit()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "disableAutoSplit/", DESCRIPTION, "Disables the autosplit flag in the config.settings collection. When auto-splitting is enabled for a sharded cluster, MongoDB automatically splits chunks based on the shard key values the chunk represents to keep the chunks from growing too large.", DESCRIPTION, "You can only run sh.disableAutoSplit() from a mongosh session that is connected to a mongos instance.")).products(new ServerProduct[]{ServerProduct.MONGOSH}).versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("updateZoneKeyRange", "function", "updateZoneKeyRange(namespace, min, max, zone)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("removeTagRange", "function", "removeTagRange(namespace, min, max, tag)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("removeRangeFromZone", "function", "removeRangeFromZone(namespace, min, max)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("disableBalancing", "function", "disableBalancing(namespace)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("reshardCollection", "function", "reshardCollection(namespace, key, unique?, options?)", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "reshardCollection/", DESCRIPTION, "This method changes the shard key for a collection and changes the distribution of your data.")).versions(ExecutableVersion.of(5, 0, 0), ExecutableVersion.of(0, 14, 0)),
                    new HelpEntry("enableBalancing", "function", "enableBalancing(namespace)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("enableSharding", "function", "enableSharding(database)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("getBalancerHost", "function", "getBalancerHost()"),
                    new HelpEntry("getBalancerState", "function", "getBalancerState()").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("help", "function", "help()"),
                    new HelpEntry("isBalancerRunning", "function", "isBalancerRunning()").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("moveChunk", "function", "moveChunk(namespace, query, destination)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("removeShardTag", "function", "removeShardTag(shard, tag)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("removeShardFromZone", "function", "removeShardFromZone(shard, zone)").versions(ExecutableVersion.of(3, 4, 0), ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("setBalancerState", "function", "setBalancerState(state)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("shardCollection", "function", "shardCollection(namespace, key, unique?, options?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("splitAt", "function", "splitAt(namespace, query)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("splitFind", "function", "splitFind(namespace, query)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("startBalancer", "function", "startBalancer(timeout?, interval?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("status", "function", "status(verbose?)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("stopBalancer", "function", "stopBalancer(timeout, interval)").versions(null, ExecutableVersion.of(0, 5, 0)),
                    new HelpEntry("waitForBalancer", "function", "waitForBalancer(wait?, timeout, interval)"),
                    new HelpEntry("waitForBalancerOff", "function", "waitForBalancerOff(timeout, interval)"),
                    new HelpEntry("waitForDLock", "function", "waitForDLock(lockname, wait?, timeout, interval)"),
                    new HelpEntry("waitForPingChange", "function", "waitForPingChange(activePings, timeout, interval)")
            ))
            .put("connection", ImmutableList.of(
                    new HelpEntry("getDB", "function", "getDB(database)"),
                    new HelpEntry("getDBNames", "function", "getDBNames()").versions(null, ExecutableVersion.of(0, 13, 1)),
                    new HelpEntry("getDBs", "function", "getDBs()").versions(null, ExecutableVersion.of(0, 13, 1)),
                    new HelpEntry("getReadPrefMode", "function", "getReadPrefMode()"),
                    new HelpEntry("getReadPrefTagSet", "function", "getReadPrefTagSet()"),
                    new HelpEntry("setReadPref", "function", "setReadPref(mode, tagSet?)").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("setReadConcern", "function", "setReadConcern(level)").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("getReadConcern", "function", "getReadConcern()").versions(null, ExecutableVersion.of(0, 3, 1)),
                    new HelpEntry("setWriteConcern", "function", "setWriteConcern()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "Mongo.setWriteConcern/", DESCRIPTION, "Sets the write concern for the Mongo() connection object.", DESCRIPTION, "The command takes the following form:", EXAMPLE, "db.getMongo().setWriteConcern({   w: <value>,\n" +
                            "   j: <boolean>,\n" +
                            "   wtimeout: <number>\n" +
                            "})")).versions(null, ExecutableVersion.of(0, 14, 0)),
                    new HelpEntry("getWriteConcern", "function", "getWriteConcern()", buildDocument(DocLinks.METHOD_REFERENCE.getUrl() + "Mongo.getWriteConcern/", DESCRIPTION, "Returns the current write concern for the Mongo() connection object.\n")).versions(null, ExecutableVersion.of(0, 14, 0)),
                    new HelpEntry("setSlaveOk", "function", "setSlaveOk()")
            ))
            .put("operators", operators)
            .put("hashtags", hashtags)
            .build();
}
