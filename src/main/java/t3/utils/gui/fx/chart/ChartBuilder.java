/*
 * Collects series, a title and legend and label flags through chained setters, then builds a pie,
 * vertical bar, horizontal bar or stacked bar chart from them. Each build method turns the series
 * into JavaFX data and passes the chart to configure, which sets animation, legend and title the
 * same way for all. The builder's state is kept after building, so several charts can be built
 * from the same settings.
 */
package t3.utils.gui.fx.chart;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;

/**
 * Builds JavaFX pie and bar charts from chart series.
 */
public class ChartBuilder {

	private final boolean animated;
	/**
	 * Replaced as a whole by singleSeries and multiSeries; no build method changes it.
	 */
	private final List<ChartSeries> series = new ArrayList<>();
	private String title;
	private boolean legendVisible = true;
	private boolean labelsVisible = true;

	public ChartBuilder(boolean animated) {
		this.animated = animated;
	}

	public ChartBuilder title(String title) {
		this.title = title;
		return this;
	}

	public ChartBuilder singleSeries(ChartSeries single) {
		series.clear();
		series.add(single);
		return this;
	}

	public ChartBuilder multiSeries(List<ChartSeries> many) {
		series.clear();
		series.addAll(many);
		return this;
	}

	public ChartBuilder legendVisible() {
		legendVisible = true;
		return this;
	}

	public ChartBuilder legendHidden() {
		legendVisible = false;
		return this;
	}

	public ChartBuilder labelsVisible() {
		labelsVisible = true;
		return this;
	}

	public ChartBuilder labelsHidden() {
		labelsVisible = false;
		return this;
	}

	/**
	 * A pie with one slice per point of all series.
	 */
	public PieChart buildPieChart() {
		PieChart chart = new PieChart();
		for (ChartSeries s : series) {
			for (ChartDataPoint p : s.points()) {
				// Series names are dropped here: points of all series become sibling slices, so
				// two series that each have a point labelled "A" give two slices named "A".
				chart.getData().add(new PieChart.Data(p.label(), p.value()));
			}
		}
		chart.setLabelsVisible(labelsVisible);
		return configure(chart);
	}

	public BarChart<String, Number> buildBarChart() {
		BarChart<String, Number> chart = new BarChart<>(new CategoryAxis(), new NumberAxis());
		for (ChartSeries s : series) {
			chart.getData().add(categorySeries(s));
		}
		return configure(chart);
	}

	public BarChart<Number, String> buildHorizontalBarChart() {
		// The same data as the vertical bar chart with the axes swapped: values on the x axis,
		// labels as categories on the y axis.
		BarChart<Number, String> chart = new BarChart<>(new NumberAxis(), new CategoryAxis());
		for (ChartSeries s : series) {
			XYChart.Series<Number, String> xy = new XYChart.Series<>();
			xy.setName(s.name());
			for (ChartDataPoint p : s.points()) {
				xy.getData().add(new XYChart.Data<>(p.value(), p.label()));
			}
			chart.getData().add(xy);
		}
		return configure(chart);
	}

	/**
	 * One stacked bar made of all series.
	 */
	public StackedBarChart<String, Number> buildStackedBarChart() {
		StackedBarChart<String, Number> chart = new StackedBarChart<>(new CategoryAxis(), new NumberAxis());
		for (ChartSeries s : series) {
			XYChart.Series<String, Number> xy = new XYChart.Series<>();
			xy.setName(s.name());
			for (ChartDataPoint p : s.points()) {
				// Every point of every series takes the title, or an empty string, as its
				// category, so all values stack into one bar: series "Used" with 30 and "Free"
				// with 70 give a single bar of 100.
				xy.getData().add(new XYChart.Data<>(title == null ? "" : title, p.value()));
			}
			chart.getData().add(xy);
		}
		return configure(chart);
	}

	private static XYChart.Series<String, Number> categorySeries(ChartSeries s) {
		XYChart.Series<String, Number> xy = new XYChart.Series<>();
		xy.setName(s.name());
		for (ChartDataPoint p : s.points()) {
			xy.getData().add(new XYChart.Data<>(p.label(), p.value()));
		}
		return xy;
	}

	private <C extends Chart> C configure(C chart) {
		chart.setAnimated(animated);
		chart.setLegendVisible(legendVisible);
		// Without a title the chart's title is left untouched.
		if (title != null) {
			chart.setTitle(title);
		}
		return chart;
	}
}
