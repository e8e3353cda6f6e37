package t3.mongotools;

import t3.utils.tools.ToolBinary;

/**
 * The MongoDB tools found for a connection: the mongodump and mongorestore executables.
 */
public record MongoToolsInfo(ToolBinary mongodump, ToolBinary mongorestore) {
}
