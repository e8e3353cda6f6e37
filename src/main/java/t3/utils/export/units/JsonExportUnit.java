package t3.utils.export.units;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.ExportJsonMode;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.ExportSourceItem;

/**
 * A unit written as JSON in one of the JSON formats, as one array or document after document.
 */
public class JsonExportUnit extends BaseExportUnit {

	/**
	 * Named jsonFormat but typed ExportJsonMode: it picks which of the JSON formats is written.
	 */
	private final ExportJsonMode jsonFormat;
	/**
	 * True wraps all documents in one array; false writes them one after another.
	 */
	private final boolean jsonArray;

	public JsonExportUnit(ExportSourceItem source, OutputSettings output, boolean targetValid, DataMaskingUnit maskingUnit,
			boolean incremental, ExportJsonMode jsonFormat, boolean jsonArray) {
		super(source, output, targetValid, maskingUnit, incremental);
		this.jsonFormat = jsonFormat;
		this.jsonArray = jsonArray;
	}

	public ExportJsonMode getJsonFormat() {
		return jsonFormat;
	}

	public boolean isJsonArray() {
		return jsonArray;
	}
}
