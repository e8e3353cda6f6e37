package app.eldanex.gui;

/**
 * The flag bag that the connection tree's state builders fill from the current selection and that
 * the context menus, the main menu bar and the tree's shortcuts read to show or enable their items.
 * Every flag starts false, so a state built for a selection that does not match leaves every item
 * hidden or disabled. Each builder sets only the flags of its node type; the numbered flags keep
 * one meaning across all builders.
 */
public class ConnectionOptions {
	/** Current Operations. */
	public boolean option01;
	/** Server Info submenu. */
	public boolean option02;
	/** Open IntelliShell. */
	public boolean option03;
	/** Open SQL (also the GridFS view of a bucket). */
	public boolean option04;
	/** Refresh of a folder, database or connection. */
	public boolean option06;
	/** Refresh of a collection or stored procedure. */
	public boolean option07;
	/** Import (also SQL to MongoDB migration). */
	public boolean option09;
	/** Export (also MongoDB to SQL migration). */
	public boolean option10;
	/** Copy. */
	public boolean option11;
	/** Copy of several databases. */
	public boolean option12;
	/** Paste. */
	public boolean option13;
	/** Data masking. */
	public boolean option14;
	/** Paste of databases into a connection. */
	public boolean option15;
	/** Copy Name. */
	public boolean option16;
	/** Drop of databases, clear of collections. */
	public boolean option17;
	/** More than one item is selected. */
	public boolean option19;
	/** Add Collection / Database / Bucket. */
	public boolean option20;
	/** Add Index. */
	public boolean option21;
	/** A single droppable collection. */
	public boolean option22;
	/** Add View. */
	public boolean option23;
	/** Manage Users. */
	public boolean option24;
	/** Manage Roles. */
	public boolean option25;
	/** Database Statistics. */
	public boolean option26;
	/** Query Profiler. */
	public boolean option27;
	/** Collection Statistics. */
	public boolean option28;
	/** Compare To. */
	public boolean option29;
	/** Analyze Schema. */
	public boolean option30;
	/** Reschema. */
	public boolean option31;
	/** The selected database is read-only. */
	public boolean option32;
	/** Open Collection / View Tab. */
	public boolean option33;
	/** Edit View. */
	public boolean option34;
	/** Open Aggregation Editor. */
	public boolean option35;
	/** Open Map-Reduce. */
	public boolean option36;
	/** Add / Edit Validator. */
	public boolean option37;
	/** Rename. */
	public boolean option38;
	/** Duplicate Collection. */
	public boolean option39;
	/** Drop of collections and views. */
	public boolean option40;
	/** Add / Edit Stored Functions. */
	public boolean option41;
	/** Search in (value search). */
	public boolean option43;
	/** Alias and note items. */
	public boolean option44;

	// connection and lazy-loader nodes
	public boolean showExportUri;
	/**
	 * These named flags start false like the numbered ones, so a state built for another node type
	 * leaves their items hidden.
	 */
	public boolean showPasteCollections;
	public boolean connectionRefreshable;
	/**
	 * Like every field here, this starts false, so expansion stays off unless a builder turns it
	 * on for the selected node.
	 */
	public boolean expandEnabled;

	// stored functions, users and roles
	public boolean protectedSelected;
	/**
	 * These are separate fields from option24, option25 and option41, so setting one never sets
	 * the other. Each reader checks the field its builder fills.
	 */
	public boolean canAdd;
	public boolean canManageFunctions;
	public boolean canShowUsers;
	public boolean canShowRoles;
	public boolean hasViewItems;
	public boolean canRefresh;
	public boolean canEdit;
	public boolean canRename;
	public boolean canRemove;

	// indexes and index folders
	public boolean showDocumentAction;
	/**
	 * These flags are read only for index and index-folder nodes. A state built for any other node
	 * leaves every one of them false.
	 */
	public boolean showRebuildAction;
	public boolean showIndexDocAction;
	public boolean showDocumentManager;
	public boolean showIndexHint;
	public boolean showReview;
	public boolean mutableExtended;
	public boolean ocultable;
	public boolean unique;
	public boolean showTaskScheduler;
	/**
	 * This flag is independent of option29, which holds Compare To for collections. Setting one
	 * leaves the other false.
	 */
	public boolean showCompareCollections;
	public boolean showDiscover;

	/** Never set by a state builder, so the schema entry of the collection menu stays hidden. */
	public boolean schemaEnabled;
}
