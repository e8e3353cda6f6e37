/*
 * Enumerates the kinds of task with, for each, a string key, a display description, the licence
 * feature it needs, its icon and a set of TaskOption flags. A static map from key to constant,
 * filled once all constants exist, backs fromType. The option flags drive ignoreReadOnly and
 * ignoreIdFieldProjectedOut, while the feature drives the licence check, where a null feature
 * means the type is always usable.
 */
package t3.tasks.ui;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import app.eldanex.gui.AppWindow;
import t3.model.DescribedKind;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.icons.IconKey;

public enum TaskType implements DescribedKind {

	COLLECTION_IMPORT("collectionImport", "Collection Import", Feature.IMPORT_FROM_ANOTHER_COLLECTION, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	CSV_IMPORT("csvImport", "CSV Import", Feature.IMPORT_FROM_CSV, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	DCS("dcs", "Data Compare & Sync", Feature.COMPARE_AND_SYNC, IconKey.DCS, EnumSet.of(TaskOption.DEFAULT)),

	JSON_IMPORT("jsonImport", "JSON Import", Feature.IMPORT_FROM_JSON, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	SQL_IMPORT("sqlImport", "SQL Import", Feature.SQL_IMPORT, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	MIGRATION_FROM_SQL("migrationFromSql", "SQL \u2192 MongoDB Migration", Feature.SQL_MIGRATION, IconKey.SQLMigration,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	MIGRATION_TO_SQL("migrationToSql", "MongoDB \u2192 SQL Migration", Feature.SQL_MIGRATION, IconKey.SQLMigration,
			EnumSet.of(TaskOption.EXPORTS_DATA)),

	BSON_FOLDER_IMPORT("bsonFolderImport", "BSON Import - mongodump folder", Feature.IMPORT_FROM_MONGODUMP_FOLDER, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	BSON_ARCHIVE_IMPORT("bsonArchiveImport", "BSON Import - mongodump archive", Feature.IMPORT_FROM_MONGODUMP_ARCHIVE, IconKey.TaskImport,
			EnumSet.of(TaskOption.IMPORTS_DATA)),

	/**
	 * Has no feature and no icon, so canBeUsedWithCurrentLicense returns true and getIcon returns
	 * null.
	 */
	FAILED_TO_LOAD("failedToLoad", "Failed to load", null, null, EnumSet.of(TaskOption.DEFAULT)),

	/**
	 * No feature is attached, so export tasks pass the licence check without consulting
	 * PermissionChecker.
	 */
	EXPORT("export", "Export", null, IconKey.TaskExport, EnumSet.of(TaskOption.EXPORTS_DATA)),

	RESCHEMA("reschema", "Reschema", Feature.RESCHEMA, IconKey.ReschemaTreeIcon,
			EnumSet.of(TaskOption.EXPORTS_DATA, TaskOption.IMPORTS_DATA, TaskOption.IGNORES_ID_PROJECTED_OUT)),

	DATA_MASKING("dataMasking", "Data Masking", Feature.DATA_MASKING, IconKey.DataMaskingTreeIcon,
			EnumSet.of(TaskOption.EXPORTS_DATA, TaskOption.IMPORTS_DATA, TaskOption.IGNORES_ID_PROJECTED_OUT)),

	INTELLISHELL_SCRIPT("intelliShellScript", "IntelliShell Script", Feature.INTELLISHELL_SCRIPT_TASK, IconKey.IntelliShellTreeIcon,
			EnumSet.of(TaskOption.DEFAULT)),

	/**
	 * Tree-node kinds with an empty description and no feature; with only DEFAULT set,
	 * ignoreReadOnly returns true for both.
	 */
	FOLDER("folder", "", null, IconKey.OpenConnectionsTreeFolder,
			EnumSet.of(TaskOption.DEFAULT)), LOCALRESOURCESNODE("localResourcesNode", "", null, IconKey.LocalFolder,
			EnumSet.of(TaskOption.DEFAULT));

	/**
	 * Keyed by each constant's type string; all sixteen keys are distinct, so no constant
	 * overwrites another.
	 */
	static final Map taskTypeMap = new HashMap();

	private final String type;
	private final String description;
	private final IconKey icon;
	private final Feature appFeature;
	private final EnumSet options;

	static {
		for (TaskType w : TaskType.values()) {
			taskTypeMap.put(w.type, w);
		}
	}

	TaskType(String type, String description, Feature appFeature, IconKey icon, EnumSet options) {
		this.type = type;
		this.description = description;
		this.appFeature = appFeature;
		this.icon = icon;
		this.options = options;
	}

	/**
	 * Returns null for an unknown key or a null key, since the map holds neither.
	 */
	public static TaskType fromType(String type) {
		return (TaskType) taskTypeMap.get(type);
	}

	public String getType() {
		return type;
	}

	@Override
	public IconKey getIcon() {
		return icon;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Returns false only when the options include IMPORTS_DATA without EXPORTS_DATA: CSV_IMPORT
	 * gives false, while RESCHEMA (both flags), MIGRATION_TO_SQL (export only) and DCS (DEFAULT)
	 * give true.
	 */
	public boolean ignoreReadOnly() {
        if (options.contains(TaskOption.EXPORTS_DATA) && options.contains(TaskOption.IMPORTS_DATA))
            return true;
        else if (options.contains(TaskOption.EXPORTS_DATA))
            return true;
        else if (options.contains(TaskOption.IMPORTS_DATA))
            return false;
        else
            return true;
	}

    public boolean ignoreIdFieldProjectedOut() {
	    return options.contains(TaskOption.IGNORES_ID_PROJECTED_OUT);
    }

    /**
     * With silent set, only hasFeature is consulted; otherwise checkFeature is called with the
     * main window shell.
     */
    public boolean canBeUsedWithCurrentLicense(boolean silent) {
		if (appFeature == null)
			return true;

		if (silent)
			return PermissionChecker.hasFeature(appFeature);
		else
			return PermissionChecker.checkFeature(AppWindow.getShell(), appFeature);
	}

	public Feature getAppFeature() {
		return appFeature;
	}
}
