/*
 * Applies a find request's remembered fields to attributes and returns the number of newly hidden
 * leaves; for an unseen collection it returns 0 without creating an entry.
 */
package app.query.remembered;

import java.util.List;

import app.masking.QueryRequest;

public final class RememberedFieldCounter {

	private RememberedFieldCounter() {}

	public static int countHidden(QueryRequest request, List attributes, RememberedFieldsRegistry registry) {
		var existing = registry.existingForRequest(request);
		if (existing.isEmpty())return 0;
		return new RememberedFieldHider().hide(attributes, existing.get().getSnapshot());
	}
}
