package t3.utils.links;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import app.utils.DocLinks;

/**
 * Builds the address of the support page, telling it where in the program the link was chosen:
 * the dialog or page (category), the kind of control (action) and what it asks for (target).
 */
public final class SupportLinks {

	/**
	 * Insertion order is kept, so parameters appear in the URL in the order their setters were
	 * first called. Setting one again replaces its value but keeps its place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	private SupportLinks() {
	}

	public static SupportLinks create() {
		return new SupportLinks();
	}

	public SupportLinks category(String category) {
		parameters.put("category", category); //$NON-NLS-1$
		return this;
	}

	public SupportLinks action(String action) {
		parameters.put("action", action); //$NON-NLS-1$
		return this;
	}

	public SupportLinks target(String target) {
		parameters.put("target", target); //$NON-NLS-1$
		return this;
	}

	public String toUrl() {
		StringBuilder url = new StringBuilder(DocLinks.CONTACT_SUPPORT.getUrl());
		// The first parameter follows '?' and the rest follow '&'. With nothing set, the base
		// address is returned as it is. Keys go in unencoded. Values are form-encoded as UTF-8, so
		// a space becomes "+", and a null value fails here.
		char separator = '?';
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			url.append(separator).append(parameter.getKey()).append('=')
					.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		return url.toString();
	}
}
