package t3.utils.export.units;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.ExportSourceItem;

/**
 * One unit of an export: a source written in the unit's format to its output. A unit may mask
 * fields on the way, and an incremental unit writes only what was added since its last run.
 */
public abstract class BaseExportUnit {

	/**
	 * All fields are final and set once. Subclasses add only their format's options.
	 */
	private final ExportSourceItem source;
	private final OutputSettings output;
	/**
	 * Taken as the caller states it; it is not checked against output here.
	 */
	private final boolean targetValid;
	private final DataMaskingUnit maskingUnit;
	private final boolean incremental;

	/**
	 * @param output      where the unit writes, or null for no file (the clipboard)
	 * @param targetValid whether the output names a usable file
	 * @param maskingUnit the masking applied, or null for none
	 */
	protected BaseExportUnit(ExportSourceItem source, OutputSettings output, boolean targetValid,
			DataMaskingUnit maskingUnit, boolean incremental) {
		this.source = source;
		this.output = output;
		this.targetValid = targetValid;
		this.maskingUnit = maskingUnit;
		this.incremental = incremental;
	}

	public ExportSourceItem getSource() {
		return source;
	}

	public OutputSettings getOutput() {
		return output;
	}

	public boolean isTargetValid() {
		return targetValid;
	}

	/**
	 * Masking is on exactly when a masking unit was given; there is no separate flag.
	 */
	public boolean isMaskingEnabled() {
		return maskingUnit != null;
	}

	/**
	 * Null when masking is off.
	 */
	public DataMaskingUnit getMaskingUnit() {
		return maskingUnit;
	}

	public boolean isIncremental() {
		return incremental;
	}
}
