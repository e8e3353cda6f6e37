package app.mongo.tools;

/**
 * mongorestore: loads a mongodump folder or archive into a deployment.
 */
public class MongoRestore extends ConfigurableTool {

    /**
     * All option handling comes from ConfigurableTool; this class adds none.
     */
    public MongoRestore(String executable, String requested) throws MongoToolException {
        super(executable, requested);
    }
}
