package app.lens;

import java.util.List;

import t3.lens.LensRequest;

/**
 * A view request that passed the checks: the managed connection, the query and projection as
 * Extended JSON (null for none), and the notes that don't block it.
 */
record ResolvedViewRequest(SourceConnection source, String query, String projection, List notes) {

	/** The view task that creates the view under the name on the request's collection. */
	ViewDefinition buildTask(LensRequest request, String name) {
		// The view goes into the request's database under the given name, e.g. "shop.recent".
		String view = request.database() + "." + name;
		// projectId stays null.
		return new ViewDefinition("View " + view, "Creates the view " + view + " on " + request.database() + "."
				+ request.collection() + ".", null, source.connectionId(), request.database(), request.collection(),
				name, query, projection);
	}
}
