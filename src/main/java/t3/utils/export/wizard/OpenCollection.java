package t3.utils.export.wizard;

/**
 * A collection of a dump in the restore's tree; a time series collection shows as one.
 */
class OpenCollection extends ExportTreeNode {

    /**
     * Fixed when the node is made.
     */
    private final boolean timeSeries;

    OpenCollection(String name, ExportTreeNode database, boolean timeSeries) {
        super(name, null, database);
        this.timeSeries = timeSeries;
    }

    boolean isTimeSeries() {
        return timeSeries;
    }
}
