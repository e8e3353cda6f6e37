package app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

import t3.utils.connman.version.ServerVersion;
import t3.utils.connman.version.ExecutableVersion;

/**
 * One completion or help entry of the shell and query editors: the word to complete, its kind
 * ("operator", "function", "shell-helper", ...), a description or call signature, an optional
 * snippet to insert and an optional help document ({link, elements: [{type, value}]}).
 * <p>
 * An entry may be limited to server versions (from which it exists, in which it was removed), to
 * mongosh versions, and to one shell program. The setters return the entry so that the catalog can
 * chain them.
 */
public class HelpEntry {

	private final String name;
	private final String kind;
	private final String description;
	private final String snippet;
	private final Document help;
	private final List<String> tags = new ArrayList<>();

	private ServerVersion serverSince;
	private ServerVersion serverRemoved;
	private ExecutableVersion shellSince;
	private ExecutableVersion shellRemoved;
	/**
	 * By default the entry applies to every shell program.
	 */
	private Set<ServerProduct> products = EnumSet.allOf(ServerProduct.class);

	public HelpEntry(String name, String kind, String description) {
		this(name, kind, description, (String) null, null);
	}

	public HelpEntry(String name, String kind, Document help) {
		this(name, kind, "", (String) null, help);
	}

	public HelpEntry(String name, String kind, String description, Document help) {
		this(name, kind, description, (String) null, help);
	}

	public HelpEntry(String name, String kind, String description, String snippet) {
		this(name, kind, description, snippet, null);
	}

	public HelpEntry(String name, String kind, String description, String snippet, Document help) {
		this.name = name;
		this.kind = kind;
		this.description = description;
		this.snippet = snippet;
		this.help = help;
	}

	/** Exists from this server version on. */
	public HelpEntry since(ServerVersion server) {
		this.serverSince = server;
		return this;
	}

	/** Exists from this server version and this mongosh version on; null means no limit. */
	public HelpEntry since(ExecutableVersion server, ExecutableVersion shell) {
		// The server version is parsed again from its text, so it compares as a ServerVersion like
		// the bound given to since(ServerVersion).
		this.serverSince = toServer(server);
		this.shellSince = shell;
		return this;
	}

	/** Removed in this server version. */
	public HelpEntry until(ServerVersion server) {
		this.serverRemoved = server;
		return this;
	}

	/**
	 * Sets only the lower bounds, as since(server, shell) does.
	 */
	public HelpEntry versions(ExecutableVersion server, ExecutableVersion shell) {
		return since(server, shell);
	}

	/**
	 * Sets only the lower bounds, as since(server, shell) does; no removal version is set.
	 */
	public HelpEntry versionRange(ExecutableVersion server, ExecutableVersion shell) {
		return since(server, shell);
	}

	/** Removed in this server version and this mongosh version; null means not removed there. */
	public HelpEntry removedIn(ExecutableVersion server, ExecutableVersion shell) {
		this.serverRemoved = toServer(server);
		this.shellRemoved = shell;
		return this;
	}

	/**
	 * Same as removedIn(server, shell).
	 */
	public HelpEntry removedVersions(ExecutableVersion server, ExecutableVersion shell) {
		return removedIn(server, shell);
	}

	/** Only offered in the given shell programs. */
	public HelpEntry products(ServerProduct[] products) {
		// An empty array means no program, so the entry is never offered when a product is asked
		// for; EnumSet.copyOf rejects an empty list, hence the separate case.
		this.products = products.length == 0 ? EnumSet.noneOf(ServerProduct.class)
				: EnumSet.copyOf(Arrays.asList(products));
		return this;
	}

	public HelpEntry onlyIn(ServerProduct product) {
		return products(new ServerProduct[] { product });
	}

	public HelpEntry addTag(String tag) {
		this.tags.add(tag);
		return this;
	}

	private static ServerVersion toServer(ExecutableVersion version) {
		// Null stays null, meaning no bound.
		return version == null ? null : ServerVersion.parse(version.format());
	}

	/**
	 * Whether the entry applies to a server of the given version, worked with from the given
	 * program at the given version; a null version is not checked.
	 */
	public boolean isAvailable(ServerVersion server, ServerProduct product, ExecutableVersion shell) {
		// A null product skips this check and also the mongosh version check below.
		if (product != null && !products.contains(product)) {
			return false;
		}
		if (server != null) {
			// The since version is inclusive and the removal version exclusive: with since 4.2 and
			// removed 6.0, servers 4.2 and 5.0 match but 6.0 does not.
			if (serverSince != null && server.compareTo(serverSince) < 0) {
				return false;
			}
			if (serverRemoved != null && server.compareTo(serverRemoved) >= 0) {
				return false;
			}
		}
		// mongosh versions only bound entries in mongosh
		if (shell != null && product == ServerProduct.MONGOSH) {
			if (shellSince != null && shell.compareTo(shellSince) < 0) {
				return false;
			}
			if (shellRemoved != null && shell.compareTo(shellRemoved) >= 0) {
				return false;
			}
		}
		return true;
	}

	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getDescription() {
		return description;
	}

	public String getSnippet() {
		return snippet;
	}

	public Document getHelp() {
		return help;
	}

	public List<String> getTags() {
		// A read-only view; tags change only through addTag, and the view shows later additions.
		return Collections.unmodifiableList(tags);
	}

	@Override
	public String toString() {
		return name;
	}
}
