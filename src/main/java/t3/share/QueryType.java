package t3.share;

/** The kinds of saved query. */
public enum QueryType {
	/** A find query or aggregation opened on a collection. */
	QUERY,
	/** An IntelliShell script. */
	SCRIPT
}
