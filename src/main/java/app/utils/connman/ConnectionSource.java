package app.utils.connman;

import java.util.List;

/**
 * Where connections can be imported from (another MongoDB tool's saved connections).
 */
public interface ConnectionSource {

	/** The connections found; empty when the tool has none here. */
	List getConnections();

	/** The tool's name, shown in the import dialog. */
	String getSourceName();
}
