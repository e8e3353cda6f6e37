package t3.utils.editing;

import t3.eldanex.gui.items.ItemStore;

/**
 * Finds the collection an alias given in the connection tree stands for, so that a name typed or
 * generated for a collection may be its alias.
 */
public class AliasResolver {

	private final ItemStore aliases;

	public AliasResolver() {
		this(new ItemStore());
	}

	public AliasResolver(ItemStore aliases) {
		this.aliases = aliases;
	}

	/** The name of the collection or view that has the alias; null when none has it. */
	public String resolve(String alias) {
		// Null and whitespace-only aliases stop here, so they never reach the store as lookup
		// keys.
		if (alias == null || alias.isBlank()) {
			return null;
		}
		return aliases.findName(alias);
	}
}
