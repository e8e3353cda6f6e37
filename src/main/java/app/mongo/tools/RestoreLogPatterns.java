package app.mongo.tools;

import java.util.regex.Pattern;

import t3.utils.logs.patterns.ToolLogPatterns;

class RestoreLogPatterns extends ToolLogPatterns {
    
    private RestoreLogPatterns() {
    }
    
    // e.g. 2019-04-02T17:34:33.297+0100	error: assertion: This is the message
    public static final Pattern errorPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*(?<message>error:\\s*" + ERROR_LABEL + "\\s+" +
                namedGroup(Pattern.compile("(.*?(collection\\s*:?\\s*" + NAMESPACE + "\\s+).*?)|(.*?)"), "errorMessage") + ")\\s*$");

    // e.g. 2019-04-02T17:34:24.960+0100	preparing collections to restore from
    public static final Pattern preparingCollectionsPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*(?<message>preparing\\s+collections\\s+to\\s+restore\\s+from)\\s*$");

    // e.g. 2019-04-02T17:34:24.960+0100	restoring indexes for collection test.items from metadata
    public static final Pattern restoringIndexesPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*(?<message>restoring\\s+indexes\\s+for\\s+collection\\s+" +
                NAMESPACE + "\\s+from\\s+metadata\\s*(?<source>.*?))\\s*$");

    // e.g. 2019-04-02T17:34:28.841+0100	no indexes to restore
    public static final Pattern noIndexesPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*(?<message>no\\s+indexes\\s+to\\s+restore(\\s+for\\s+collection\\s+" +
                NAMESPACE + ")?)\\s*$");

    // e.g. 2019-04-02T17:34:31.622+0100	finished restoring a.b (7783162 documents, 0 failures)
    public static final Pattern finishedRestoringPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                "(?<message>finished\\s+restoring\\s+" + NAMESPACE + "\\s+\\(" + DOCUMENTS + "(,\\s+" + FAILURES + ")?\\))\\s*$");

    // e.g. 2019-04-02T17:34:31.622+0100	7783162 document(s) restored successfully. 0 document(s) failed to restore.
    public static final Pattern documentCountPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                "(?<message>[0-9]+\\s+document\\(s\\)\\s+restored\\s+successfully\\.\\s+" +
                "[0-9]+\\s+document\\(s\\)\\s+failed\\s+to\\s+restore\\.)\\s*$");

    // message "done" after the timestamp
    public static final Pattern onePattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*(?<message>done)\\s*$");

    // e.g. 2019-04-02T17:34:54.510+0100	reading metadata for college.oFrequency from dump/college/oFrequency.metadata.json
    public static final Pattern readingMetadataPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                "(?<message>reading\\s+metadata\\s+for\\s+" + NAMESPACE + "\\s+from\\s*(?<source>.*?))\\s*$");

    // e.g. 2019-04-02T17:34:29.586+0100	restoring test.dumb_table_name from dump/test/dumb_table_name.bson
    public static final Pattern restoringFromPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                "(?<message>restoring\\s+" + NAMESPACE + "\\s+from\\s*(?<source>.*?))\\s*$");

    // progress line: namespace, done/total sizes with units and percentage
    public static final Pattern progressPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" + PROGRESS_BAR +  "\\s+" + NAMESPACE +
                    "\\s+" + namedGroup(NUMBER, "done") + "\\s*" +
                    namedGroup(UNIT, "doneUnit") + "\\s*/" +
                    namedGroup(NUMBER, "total") + "\\s*" +
                    namedGroup(UNIT, "totalUnit") + "\\s*\\(" +
                    namedGroup(NUMBER, "percentage") + "%\\)\\s*$");

    // e.g. 2019-04-02T17:34:28.853+0100	Failed: a.b: no indexes to restore
    public static final Pattern failedPattern =
        Pattern.compile("^\\s*" + TIMESTAMP + "\\s*Failed:\\s+(?<message>.*?)\\s*$");

    // 2023-04-04T21:56:01.628-0700	Failed: listm1: error restoring metadata for listm1: (InvalidOptions) BSON field 'create.clusteredIndex' is an unknown field.
    public static final Pattern clusteredIndexErrorPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s*Failed:\\s+" + NAMESPACE + ":.*BSON\\s+field\\s+'create.clusteredIndex'\\s+is\\s+an" +
                    "\\s+unknown\\s+field.\\s*$");

    // e.g. assertion: This is the message
    public static final Pattern assertionPattern =
        Pattern.compile("^\\s*assertion:\\s*(?<message>.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    // e.g. 2019-10-02T11:58:24.405-0400	the --db and --collection args should only be used when restoring from a BSON file. Other uses are deprecated and will not exist in the future; use --nsInclude instead
    public static final Pattern deprecatedDbCollectionPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                    "(?<message>the\\s+--db\\s+and\\s+--collection\\s+args\\s+should\\s+only\\s+be\\s+used\\s+when\\s+restoring" +
                    "\\s+from\\s+a\\s+BSON\\s+file.\\s+Other\\s+uses\\s+are\\s+deprecated\\s+and\\s+will\\s+not\\s+exist\\s+in" +
                    "\\s+the\\s+future;\\s+use\\s+--nsInclude\\s+instead)\\s*$");

    // e.g. 2021-10-01T14:19:29.564-0400	checking for collection data in dump/test
    public static final Pattern checkingCollectionDataPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                    "checking\\s+for\\s+collection\\s+data\\s+in\\s+(?<message>.*?)\\s*$");

    // e.g. 2021-10-01T14:19:29.564-0400	building a list of collections to restore from dump dir
    public static final Pattern buildingCollectionListPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s*" +
                    "building\\s+a\\s+list\\s+of\\s+collections\\s+(?<message>.*?)\\s*$");

    // e.g. 2021-10-01T14:19:29.564-0400	[blank line with just some whitespace]
    public static final Pattern emptyMessagePattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s+$");


    // e.g. 2021-10-01T14:19:29.564-0400	index:          &idx.IndexDocument{Key: ...
    public static final Pattern indexDocumentPattern =
            Pattern.compile("^\\s*" + TIMESTAMP + "\\s+index:\\s+&idx.IndexDocument\\{.*\\}$");
}
