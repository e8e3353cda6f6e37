package t3.mongo;

import t3.utils.tools.ToolBinary;

/**
 * Finds a MongoDB tool executable by name ("mongodump"); null when there is none.
 */
public interface MongoToolsSearch {

	ToolBinary findTool(String name);
}
