package t3.utils.gui.fx.chart;

/**
 * One labelled value of a chart.
 */
public record ChartDataPoint(String label, double value) {
}
