package t3.utils.export.units;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.target.ExportTarget;

/**
 * A unit written as documents inserted into another collection: the target collection, and what is
 * done with a document whose _id is already there.
 */
public class CollectionTargetExportUnit extends BaseExportUnit {

	private final ExportTarget target;
	private final ExportIdPolicy idPolicy;

	public CollectionTargetExportUnit(ExportSourceItem source, OutputSettings output, boolean targetValid, DataMaskingUnit maskingUnit,
			boolean incremental, ExportTarget target, ExportIdPolicy idPolicy) {
		// Target and policy are stored as given; neither is checked for null here.
		super(source, output, targetValid, maskingUnit, incremental);
		this.target = target;
		this.idPolicy = idPolicy;
	}

	/** The collection the documents go to. */
	public ExportTarget target() {
		return target;
	}

	/**
	 * Applies only to documents whose _id is already present in the target collection.
	 */
	public ExportIdPolicy idPolicy() {
		return idPolicy;
	}
}
