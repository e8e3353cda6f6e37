package t3.utils.export.wizard;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;

/**
 * The import unit a target page edits: the masking of the documents it writes.
 */
interface MaskingUnitSource {

    /**
     * TargetPage returns the unit its masking section edits.
     */
    DataMaskingUnit getMaskingUnit();
}
