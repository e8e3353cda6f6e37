package t3.eldanex.gui.task.target;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.utils.export.ConnectionCapabilities;
import t3.utils.export.ConnectionCapabilities.OutputOptions;
import t3.utils.export.source.ExportSourceItem;

/**
 * The output file paths of task units: the path a unit writes to, the default path made from the
 * task's output folder and file name template, and a path split into its elements.
 */
public final class TargetFilePaths {

	private TargetFilePaths() {
	}

	/** The unit's target file; the default path while it has none. */
	public static String targetPath(String outputFolder, ScriptJobUnit unit, OutputOptions options, String fileNameTemplate) {
		// A target set on the unit wins over the template.
		if (unit.getTarget() != null) {
			return unit.getTarget().describe();
		}
		return defaultTargetPath(outputFolder, unit, options, fileNameTemplate);
	}

	/** The output folder joined with the file name the template gives for the unit, with the unit's file extension. */
	public static String defaultTargetPath(String outputFolder, ScriptJobUnit unit, OutputOptions options, String fileNameTemplate) {
		// A blank template falls back to the default one.
		String template = StringUtils.defaultIfBlank(fileNameTemplate, ConnectionCapabilities.DEFAULT_FILE_NAME_TEMPLATE);
		ExportSourceItem source = unit.getSource();
		ConnectionSettings connection = source == null ? null
				: MongoConnectionManager.getInstance().findConnection(source.getConnectionId());
		// An unknown connection or a missing source leaves its placeholder empty.
		String name = template.replace("{connection}", connection == null ? "" : connection.getDisplayName())
				.replace("{database}", source == null ? "" : StringUtils.defaultString(source.getDatabaseName()))
				.replace("{collection}", source == null ? "" : StringUtils.defaultString(source.getCollectionName()))
				.replace("{unit}", unit.getUnitNumber() == null ? "" : unit.getUnitNumber().toString());
		// Placeholders without a value leave their separators behind: "local--1" becomes "local-1".
		name = name.replaceAll("([-_ ])[-_ ]+", "$1").replaceAll("^[-_ ]+|[-_ ]+$", "");
		// A template of nothing but empty placeholders would otherwise give a file with no name.
		if (name.isEmpty()) {
			name = "output";
		}
		if (options == OutputOptions.SAFE_NAMES) {
			name = safeName(name);
		}
		String folder = StringUtils.defaultString(outputFolder);
		// Without a folder the path is just the file name, relative to the working directory.
		return (folder.isEmpty() ? Paths.get(name + unit.getFileExtension())
				: Paths.get(folder, name + unit.getFileExtension())).toString();
	}

	/**
	 * The elements of the path, split at "/" and "\" (a path from the root starts with an empty
	 * element); with SAFE_NAMES the file name loses the characters file names may not hold.
	 */
	public static List<String> splitPath(String path, OutputOptions options) {
		// Limit -1 keeps empty elements: "/a/b.json" gives "", "a", "b.json", and a trailing
		// separator gives an empty last element.
		List<String> items = new ArrayList<>(Arrays.asList(StringUtils.defaultString(path).split("[/\\\\]", -1)));
		if (options == OutputOptions.SAFE_NAMES && items.size() > 0) {
			int last = items.size() - 1;
			// Only the last element is cleaned, so a drive like "C:" keeps its colon.
			items.set(last, safeName(items.get(last)));
		}
		return items;
	}

	private static String safeName(String name) {
		// Characters Windows file names may not hold, and control characters, become "_".
		return name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_");
	}
}
