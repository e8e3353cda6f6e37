/*
 * Collects optional filter conditions for a MongoDB $currentOp query and renders them as a nested
 * Map through toMap(). Each condition keeps its value next to a "set" flag, and secsRunning uses
 * null instead of a flag, so toMap() emits only the keys a caller actually set and can tell
 * "false" apart from "not asked for". Setters can be called in any order and any number of times.
 * toMap() reads the current state and builds a fresh outer map on every call.
 */
package app.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Queries for {@code $currentOp}.
 */
public class CurrentOpQuery
{
	/** Include or exclude inactive sharded operations. */
	protected boolean all;
	/**
	 * True once setAll has been called, so that a false value is still written as "$all": false.
	 */
	protected boolean allSet = false;
	/**
	 * Database and collection stay empty until set; an empty part becomes a wildcard in the ns
	 * pattern, and nsSet becomes true as soon as either part is non-empty.
	 */
	protected String database = "";
	protected String collection = "";
	protected boolean nsSet = false;

	/** The operation is waiting for a lock. */
	protected boolean waitingForLock;
	protected boolean waitingForLockSet = false;

	/** Is operation active. */
	protected boolean active;
	protected boolean activeSet = false;

	/**
	 * Number of times the operation has yielded for other operations to complete. <code>value</code> is an <code>int</code>,
	 * or a {@link Map} with <code>$gt</code> or <code>$lt</code> key, and an <code>int</code> value.
	 */
	protected Object numYields;

	/**
	 * Needed because numYields may legitimately hold 0.
	 */
	protected boolean numYieldsSet = false;


	/** Passed to {@code $in}. */
	public final static String[] OP_TYPES = new String[]{"none", "update", "insert", "query", "getmore", "remove", "killcursors"};

	/** Collection of {@link String} */
	protected Set ops;
	protected boolean opsSet = false;

	/**
	 * Null means no secs_running condition; there is no separate flag.
	 */
	protected Object secsRunning = null;

	protected String clientPrefix = "";
	/**
	 * Set only for a non-blank prefix, so a blank prefix adds no client condition.
	 */
	protected boolean clientSet = false;

	/**
	 * Returns a mutable HashMap with one entry; for example singletonMap("$gt", 5) gives {$gt=5},
	 * the operator form used by the numYields and secsRunning setters.
	 */
	public static Map singletonMap(String field, Object value)
	{
		HashMap hashMap = new HashMap();
		hashMap.put(field, value);
		return hashMap;
	}

	public CurrentOpQuery()
	{
		// A Set, so adding the same operation twice yields a single entry in $in.
		ops = new HashSet(4);
	}

	public void setAll(boolean all)
	{
		this.all = all;
		allSet = true;
	}

	protected void setClientPrefix(String clientPrefix)
	{
		this.clientPrefix = clientPrefix.trim();
		if (!this.clientPrefix.isEmpty())
		{
			clientSet = true;
		}
	}

	public void setOp(int i)
	{
		// Out-of-range indexes are ignored. For example, 2 adds "insert", while 7 or -1 adds
		// nothing.
		if (i < 0 || i >= OP_TYPES.length)
		{
			return;
		}
		addOp(OP_TYPES[i]);
	}

	protected void addOp(String op)
	{
		ops.add(op);
		opsSet = true;
	}

	public void addNoneOp()
	{
		addOp("none");
	}

	public void addUpdateOp()
	{
		addOp("update");
	}

	public void addInsertOp()
	{
		addOp("insert");
	}

	public void addQueryOp()
	{
		addOp("query");
	}

	public void addGetmoreOp()
	{
		addOp("getmore");
	}

	public void addRemoveOp()
	{
		addOp("remove");
	}

	public void addKillcursorsOp()
	{
		addOp("killcursors");
	}

	protected void setNumYields(Object numYields)
	{
		this.numYields = numYields;
		numYieldsSet = true;
	}

	public void setNumYields(int numYields)
	{
		// The cast selects the protected Object overload; without it this method would call
		// itself.
		setNumYields((Object) numYields);
	}

	public void setNumYieldsGreaterThan(int min)
	{
		// Each numYields setter replaces the previous value, so a $gt and a $lt condition cannot
		// be combined.
		setNumYields(singletonMap("$gt", min));
	}

	public void setNumYieldsLessThan(int max)
	{
		setNumYields(singletonMap("$lt", max));
	}

	public void setDatabase(String database)
	{
		this.database = database.trim();
		if (!this.database.isEmpty())
		{
			nsSet = true;
		}
	}

	public void setCollection(String collection)
	{
		this.collection = collection.trim();
		if (!this.collection.isEmpty())
		{
			nsSet = true;
		}
	}

	public void setWaitingForLock(boolean waitingForLock)
	{
		this.waitingForLock = waitingForLock;
		waitingForLockSet = true;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		activeSet = true;
	}

	protected void setSecsRunning(Object secsRunning)
	{
		this.secsRunning = secsRunning;
	}

	public void setSecsRunningGreaterThan(int min)
	{
		setSecsRunning(singletonMap("$gt", min));
	}

	public void setSecsRunningLessThan(int max)
	{
		setSecsRunning(singletonMap("$lt", max));
	}

	/** Builds the filter document from the conditions that were set. */
	public Map toMap()
	{
		Map m = new HashMap();
		if (allSet)
		{
			m.put("$all", all);
		}
		if (nsSet)
		{
			// Example: database "test" alone gives ^test\..*, and collection "users" alone gives
			// ^[^.]*\.users.
			m.put("ns", Pattern.compile("^" + (database.isEmpty() ? "[^.]*" : database) + "\\." + (collection.isEmpty() ? ".*" : collection)));
		}
		if (secsRunning != null)
		{
			m.put("secs_running", secsRunning);
		}
		if (waitingForLockSet)
		{
			m.put("waitingForLock", waitingForLock);
		}
		if (activeSet)
		{
			m.put("active", active);
		}
		if (numYieldsSet)
		{
			m.put("numYields", numYields);
		}
		if (opsSet)
		{
			// The live ops set is placed under $in, not a copy of it.
			m.put("op", singletonMap("$in", ops));
		}
		if (clientSet)
		{
			m.put("client", Pattern.compile("^" + clientPrefix + ".*"));
		}
		return m;
	}

	@Override
	public String toString()
	{
		return toMap().toString();
	}
}
