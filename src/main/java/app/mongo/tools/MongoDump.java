package app.mongo.tools;

/**
 * mongodump: writes a deployment, database or collection as BSON files or one archive.
 */
public class MongoDump extends ConfigurableTool {

    /**
     * All option handling comes from ConfigurableTool; this class adds none.
     */
    public MongoDump(String executable, String requested) throws MongoToolException {
        super(executable, requested);
    }
}
