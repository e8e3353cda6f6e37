/*
 * Describes an export unit written as CSV. It carries CSV options alongside the source, output,
 * masking and incremental settings held by its base unit.
 */
package t3.utils.export.units;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.ExportSourceItem;

/**
 * A unit written as CSV with its options (fields, delimiter, quoting, headers).
 */
public class CsvExportUnit extends BaseExportUnit {

	/**
	 * Fixed at construction. It is the only setting this unit adds to its base.
	 */
	private final CsvOptions csvOptions;

	public CsvExportUnit(ExportSourceItem source, OutputSettings output, boolean targetValid, DataMaskingUnit maskingUnit,
			boolean incremental, CsvOptions csvOptions) {
		super(source, output, targetValid, maskingUnit, incremental);
		this.csvOptions = csvOptions;
	}

	public CsvOptions getCsvOptions() {
		return csvOptions;
	}
}
