package t3.mongomcp;

import app.utils.AppPaths;

/** Where the MongoDB MCP server is kept: bundled in the installation, installed in the settings folder. */
public final class McpPaths {

	static final String FOLDER_NAME = "mongodb-mcp-server";

	private McpPaths() {
	}

	/** The folder the server is installed to. */
	public static String getInstallDir() {
		// Under the settings folder, so each user has their own copy.
		return AppPaths.resolve(FOLDER_NAME).toString();
	}

	/** The copy of the server that ships with the installation. */
	static java.nio.file.Path getBundledDir() {
		// Under the installation folder, with the same folder name as the installed copy.
		return AppPaths.getInstallDirectory().resolve(FOLDER_NAME);
	}
}
