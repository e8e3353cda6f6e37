package t3.eldanex.gui.querybuilder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.utils.SelectionHost;
import t3.eldanex.gui.query.QueryModel;
import t3.share.QueryType;
import t3.utils.gui.icons.IconKey;

/**
 * A saved IntelliShell script.
 */
public class ScriptBookmark extends QueryModel {

	public static final String TYPE = "script";

	public ScriptBookmark(String name, String script) {
		super(name, script);
	}

	/** An entry of the desktop edition's bookmark file of this kind. */
	public static ScriptBookmark fromSettings(Map entry, AtomicBoolean changed) {
		// The entry is read into a new bookmark with no name and an empty script.
		return readSettings(new ScriptBookmark(null, ""), entry, changed);
	}

	@Override
	public String getTypeName() {
		// The same text as TYPE, but written out on its own, so changing TYPE leaves this name as
		// it is.
		return "script";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.Script;
	}

	@Override
	protected String getStoredType() {
		return TYPE;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.SCRIPT;
	}

	/** The owner id the share server gives scripts of shared folders that members may only run. */
	public static String ownerId() {
		return "shared-script";
	}

	public static SelectionHost level() {
		// Always READ_ONLY.
		return SelectionHost.READ_ONLY;
	}
}
