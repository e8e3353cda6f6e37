package app.utils.completion;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import app.utils.HelpEntry;

/**
 * Source for various completion data.
 */
public class CompletionData {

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
}
