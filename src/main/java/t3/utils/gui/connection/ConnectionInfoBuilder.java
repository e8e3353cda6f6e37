/*
 * Collects a query text, key-value options and tags, dropping blank input, and builds an
 * ErrorContext from them; build returns ErrorContext.empty() when all three are absent.
 */
package t3.utils.gui.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Mutable builder for {@link ErrorContext}.
 */
public final class ConnectionInfoBuilder {

	private String queryText;

	/**
	 * Insertion-ordered; re-adding a key replaces its value but keeps its first position. Tags, by
	 * contrast, keep duplicates.
	 */
	private final LinkedHashMap options = new LinkedHashMap<>();
	private final List tags = new ArrayList<>();

	public ConnectionInfoBuilder setQueryText(String queryText) {
		this.queryText = queryText;
		return this;
	}

	public ConnectionInfoBuilder addOption(String key, String value) {
		if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
			options.put(key, value);
		}
		return this;
	}

	public ConnectionInfoBuilder addTag(String tag) {
		if (StringUtils.isNotBlank(tag)) {
			tags.add(tag);
		}
		return this;
	}

	public ErrorContext build() {
		Optional query = queryOptional();
		if (!hasContent(query)) {
			return ErrorContext.empty();
		}
		// Copied so the built context does not change when this builder is used again.
		Map optionSnapshot = Collections.unmodifiableMap(new LinkedHashMap<>(options));
		List tagSnapshot = Collections.unmodifiableList(new ArrayList<>(tags));
		return new ErrorContext(query, optionSnapshot, tagSnapshot);
	}

	private Optional queryOptional() {
		return StringUtils.isNotBlank(queryText) ? Optional.of(queryText) : Optional.empty();
	}

	private boolean hasContent(Optional query) {
		return query.isPresent() || !options.isEmpty() || !tags.isEmpty();
	}

}
