/*
 * Describes an export unit written as BSON files by mongodump. It adds nothing to the source,
 * output, validity, masking and incremental settings of its base unit.
 */
package t3.utils.export.units;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.ExportSourceItem;

/**
 * A unit written as BSON files through mongodump.
 */
public class BsonExportUnit extends BaseExportUnit {

	public BsonExportUnit(ExportSourceItem source, OutputSettings output, boolean targetValid, DataMaskingUnit maskingUnit,
			boolean incremental) {
		super(source, output, targetValid, maskingUnit, incremental);
	}
}
