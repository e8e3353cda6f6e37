package app.utils;

import java.util.Map;

/**
 * The JSON text of a document together with where each node sits in it: starts holds the offset
 * where a node's field begins (its name, if written), adjustments the offset where its value
 * begins, and ends the offset just after its value. The maps are keyed by node identity.
 */
public class OffsetMaps {
	public final String text;
	/**
	 * Raw types: callers cast keys and values themselves. Keys are node identities, so equal but
	 * distinct nodes are separate keys.
	 */
	public final Map starts;
	public final Map ends;
	public final Map adjustments;

	public OffsetMaps(String text, Map starts, Map ends, Map adjustments) {
		this.text = text;
		this.starts = starts;
		this.ends = ends;
		this.adjustments = adjustments;
	}
}
