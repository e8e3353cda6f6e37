package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.options;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMode;

/** How a masking unit logs what it could not mask. */
public class MaskingOptions {

    /**
     * A new unit logs with the document id until another mode is set.
     */
    private LogMode logMode = LogMode.LOG_WITH_DOC_ID;

    public LogMode getLogMode() {
        return logMode;
    }

    public void setLogMode(LogMode logMode) {
        this.logMode = logMode;
    }
}
