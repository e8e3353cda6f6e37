package app.utils.completion;

import com.google.common.collect.ImmutableList;

import t3.eldanex.gui.query.OperatorInfo;
import app.utils.HelpEntry;
import t3.utils.connman.version.ServerVersion;

/**
 * Holds the static completion catalog. It has no instance state or behavior, so every consumer
 * reads the single shared list below.
 */
public class CompletionData {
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

}
