package app.mongo.tools;

/**
 * mongodump: writes a deployment, database or collection as BSON files or one archive.
 */
public class ExportContext extends ConfigurableTool {

    public ExportContext(String executable, String requested) throws MongoToolException {
        super(executable, requested);
    }
}
