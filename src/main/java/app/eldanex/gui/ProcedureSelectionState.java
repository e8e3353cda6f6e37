package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ProcedureNode;

/**
 * What a selection of stored procedures allows.
 */
record ProcedureSelectionState(boolean singleConnection, boolean singleCollection, boolean onlyProcedures,
		List<ProcedureNode> procedures, boolean noneRemote, boolean noneFlagged, MongoServerConnection connection,
		boolean allCopyable) {

	/** Exactly one procedure on one connection, and nothing else selected. */
	boolean singleProcedure() {
		// Several procedures, or other nodes selected with one procedure, give false even on one
		// connection.
		return singleConnection && onlyProcedures && procedures.size() == 1;
	}
}
