package t3.utils.gui.fx.chart;

import java.util.List;

/**
 * A named list of chart points.
 */
public record ChartSeries(String name, List<ChartDataPoint> points) {

	public static ChartSeries of(List<ChartDataPoint> points) {
		// The points are copied into an unmodifiable list under an empty name.
		return new ChartSeries("", List.copyOf(points));
	}

	/**
	 * One series per point, named after it, so that each label gets its own legend entry.
	 */
	public List<ChartSeries> splitEntries() {
		// Points A=1 and B=2 give a series "A" holding A and a series "B" holding B.
		return points.stream().map(p -> new ChartSeries(p.label(), List.of(p))).toList();
	}
}
