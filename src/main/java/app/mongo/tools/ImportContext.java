package app.mongo.tools;

/**
 * mongorestore: loads a mongodump folder or archive into a deployment.
 */
public class ImportContext extends ConfigurableTool {

    public ImportContext(String executable, String requested) throws MongoToolException {
        super(executable, requested);
    }
}
