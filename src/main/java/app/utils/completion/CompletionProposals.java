package app.utils.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.utils.HelpEntry;
import app.utils.ServerProduct;
import t3.utils.connman.version.ServerVersion;
import t3.utils.connman.version.ServerVersion2;

/**
 * Reads the {@link CompletionData} catalog for the query and shell editors: the entries of a
 * completion scope that start with the typed prefix and apply to the server (and shell) in use,
 * the scopes a shell expression such as {@code db.orders.find({}).so} leads to, and the help text of
 * an entry.
 */
public final class CompletionProposals {

	/** Scope of the query operators ($eq, $match, $sum ...). */
	public static final String OPERATORS = "operators";
	/** Scope of the date hashtags (#today ...). */
	public static final String HASHTAGS = "hashtags";
	/** Tag of the operators of a find query (as opposed to aggregation stages and expressions). */
	public static final String FIND_QUERY_OPERATOR = "find-query-operator";

	private static final Pattern CALL = Pattern.compile("\\.\\s*([\\w$]+)\\s*(\\()?");

	private final ServerVersion server;
	private final ServerProduct product;
	private final ServerVersion2 shell;

	/**
	 * @param server  the server's version; null when unknown (nothing is left out for it)
	 * @param product the program the text is for (the legacy shell or mongosh); null for either
	 * @param shell   the mongosh version; null when unknown
	 */
	public CompletionProposals(ServerVersion server, ServerProduct product, ServerVersion2 shell) {
		this.server = server;
		this.product = product;
		this.shell = shell;
	}

	/** The completion scopes the catalog has. */
	@SuppressWarnings("unchecked")
	public static Set<String> scopes() {
		return ((ImmutableMap<String, ?>) CompletionData.COMMANDS_BY_SCOPE).keySet();
	}

	/** Every entry of the scope, in catalog order. */
	@SuppressWarnings("unchecked")
	public static List<HelpEntry> entries(String scope) {
		Object list = ((ImmutableMap<String, ?>) CompletionData.COMMANDS_BY_SCOPE).get(scope);
		return list == null ? Collections.emptyList() : (List<HelpEntry>) (ImmutableList<?>) list;
	}

	/**
	 * The entries of the scope whose name starts with the prefix (ignoring case), that apply to
	 * the server and shell, sorted with exact-case matches first and then by name.
	 */
	public List<HelpEntry> propose(String scope, String prefix) {
		String p = prefix == null ? "" : prefix;
		String lower = p.toLowerCase(Locale.ROOT);
		List<HelpEntry> found = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		for (HelpEntry entry : entries(scope)) {
			if (entry.getName().toLowerCase(Locale.ROOT).startsWith(lower)
					&& entry.isAvailable(server, product, shell) && names.add(entry.getName())) {
				found.add(entry);
			}
		}
		found.sort((a, b) -> {
			boolean ea = a.getName().startsWith(p);
			boolean eb = b.getName().startsWith(p);
			if (ea != eb) {
				return ea ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		});
		return found;
	}

	/** The operators for a find query filter that start with the prefix. */
	public List<HelpEntry> queryOperators(String prefix) {
		List<HelpEntry> found = new ArrayList<>();
		for (HelpEntry entry : propose(OPERATORS, prefix)) {
			if (entry.hasTag(FIND_QUERY_OPERATOR)) {
				found.add(entry);
			}
		}
		return found;
	}

	/**
	 * The scopes whose entries complete the last segment of a shell expression. For
	 * {@code db.orders.find({}).} this is query-cursor and prettyable; for {@code db.} the
	 * database's methods and for {@code db.orders.} a collection's.
	 *
	 * @param expression the text before the caret, up to and including the dot before the word
	 *                   being completed
	 */
	public static Set<String> scopesAfter(String expression) {
		String text = expression == null ? "" : expression.trim();
		Set<String> scopes = new LinkedHashSet<>();
		if (!text.endsWith(".")) {
			scopes.add("root");
			return scopes;
		}
		String head = text.substring(0, text.length() - 1).trim();
		if (head.equals("db")) {
			scopes.add("root.db");
			return scopes;
		}
		if (head.equals("rs") || head.equals("sh")) {
			scopes.add("root." + head);
			return scopes;
		}
		if (!head.startsWith("db.")) {
			return scopes;
		}
		// db.<collection> is a collection; each call after it maps the current types to the types
		// of its result
		Set<String> types = new LinkedHashSet<>();
		types.add("database");
		String rest = head.substring(2);
		Matcher m = CALL.matcher(rest);
		int pos = 0;
		while (m.find(pos) && m.start() == pos) {
			String name = m.group(1);
			boolean call = m.group(2) != null;
			pos = call ? skipArguments(rest, m.end()) : m.end();
			if (pos < 0) {
				return scopes;
			}
			types = call ? resultTypes(types, name) : propertyTypes(types, name);
			if (types.isEmpty()) {
				return scopes;
			}
		}
		if (pos != rest.length()) {
			return scopes;
		}
		return types;
	}

	/** The types a method of the given types returns, from CompletionData.mongoMethods. */
	private static Set<String> resultTypes(Set<String> types, String method) {
		Set<String> result = new LinkedHashSet<>();
		for (String type : types) {
			ImmutableMap<String, ImmutableSet<String>> methods = CompletionData.mongoMethods.get(type);
			if (methods != null && methods.containsKey(method)) {
				result.addAll(methods.get(method));
			}
		}
		return result;
	}

	/** A property of a database is a collection (db.orders); other properties are unknown. */
	private static Set<String> propertyTypes(Set<String> types, String name) {
		Set<String> result = new LinkedHashSet<>();
		if (types.contains("database")) {
			result.add("collection");
		}
		return result;
	}

	/** The position after the closing parenthesis of an argument list opened before start. */
	private static int skipArguments(String text, int start) {
		int depth = 1;
		char quote = 0;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == '\\') {
					i++;
				} else if (c == quote) {
					quote = 0;
				}
				continue;
			}
			switch (c) {
			case '"', '\'' -> quote = c;
			case '(', '[', '{' -> depth++;
			case ')', ']', '}' -> {
				depth--;
				if (depth == 0) {
					return i + 1;
				}
			}
			default -> {
			}
			}
		}
		return -1;
	}

	/** The entries for the text before the caret: the scopes it leads to, filtered by the word typed. */
	public List<HelpEntry> proposeFor(String textBeforeCaret) {
		String text = textBeforeCaret == null ? "" : textBeforeCaret;
		int end = text.length();
		int start = end;
		while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_'
				|| text.charAt(start - 1) == '$' || text.charAt(start - 1) == '#')) {
			start--;
		}
		String word = text.substring(start, end);
		if (word.startsWith("#")) {
			return propose(HASHTAGS, word);
		}
		if (word.startsWith("$")) {
			return propose(OPERATORS, word);
		}
		List<HelpEntry> found = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		for (String scope : scopesAfter(text.substring(0, start))) {
			for (HelpEntry entry : propose(scope, word)) {
				if (names.add(entry.getName())) {
					found.add(entry);
				}
			}
		}
		return found;
	}

	/** The description paragraphs of an entry's help, or its one-line description. */
	@SuppressWarnings("unchecked")
	public static List<String> helpText(HelpEntry entry) {
		List<String> text = new ArrayList<>();
		if (entry.getHelp() != null) {
			Object elements = entry.getHelp().get("elements");
			if (elements instanceof List<?> list) {
				for (Object element : list) {
					if (element instanceof Map<?, ?> map && map.get("value") != null) {
						text.add(String.valueOf(map.get("value")));
					}
				}
			}
		}
		if (text.isEmpty() && entry.getDescription() != null && !entry.getDescription().isEmpty()) {
			text.add(entry.getDescription());
		}
		return text;
	}

	/** The documentation address of an entry's help, or null. */
	public static String helpLink(HelpEntry entry) {
		return entry.getHelp() == null ? null : entry.getHelp().getString("link");
	}
}
