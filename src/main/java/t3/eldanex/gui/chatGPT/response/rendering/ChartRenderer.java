/*
 * Embeds a chart described by JSON into an SWT composite, or shows the raw JSON as read-only text
 * when it cannot. Parsing, data preparation and canvas creation happen on the calling thread, and
 * the chart itself is built later on the JavaFX thread via Platform.runLater. Background and text
 * colors come from ModelSettings and the Theme so that the scene, the root pane and the stylesheet
 * match. A failure on the JavaFX thread is passed back to the SWT thread, which swaps the canvas
 * for the fallback text.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import eldanex.gui.chatGPT.ModelSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.fx.chart.ChartBuilder;
import t3.utils.gui.fx.chart.ChartDataPoint;
import t3.utils.gui.fx.chart.ChartSeries;
import t3.utils.gui.fx.chart.ChartStyles;
import t3.utils.gui.fx.chart.swt.canvas.FxSceneCanvas;
import t3.utils.gui.theming.Theme;

public final class ChartRenderer {
   /**
    * Height hint in pixels for the chart canvas; the width stays SWT.DEFAULT.
    */
   private static final int CHART_HEIGHT = 250;

   private ChartRenderer() {}

   /**
    * Renders a chart from the AI-provided JSON directly into the composite.
    */
   public static void renderChart(Composite parent, String chartJson) {
      renderWithCallback(parent, chartJson, null);
   }

   /**
    * Renders a chart with an optional callback receiving the chart type name.
    */
   public static void renderWithCallback(Composite parent, String chartJson, Consumer<String> onRendered) {
      // Malformed JSON, a missing type, or missing or empty data all throw before any canvas
      // exists, so the outer catch adds only the fallback text.
      try {
         var spec = ChartSpec.fromJson(chartJson);
         // Only PIE and STACKED_BAR turn their values into shares of the total.
         var normalize = spec.type().needsNormalization();
         var entries = toChartEntries(spec.data(), normalize);

         var appWindow = new FxSceneCanvas(parent, SWT.NONE);
         appWindow.setLayoutData(GridDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, CHART_HEIGHT).build());

         // Runs synchronously with the enum constant name, such as "PIE", before the JavaFX scene
         // is built.
         if (null != onRendered) {
            onRendered.accept(spec.type().name());
         }

         // One RGB value feeds both the JavaFX scene fill and a CSS string, so (30,30,30) becomes
         // "rgb(30,30,30)".
         var modelBg = ModelSettings.BACKGROUND_COLOR.getRGB();
         var scenePaint = Color.rgb(modelBg.red, modelBg.green, modelBg.blue);
         var bgCss = String.format("rgb(%d,%d,%d)", modelBg.red, modelBg.green, modelBg.blue);
         var textColor = Theme.getColorOrDefault("text", "#000000");

         // The chart itself must be built on the JavaFX thread
         Platform.runLater(() -> {
            try {
               var region = buildRegion(spec, entries);
               ChartStyles.applyStylesheet(region, buildChartCss(bgCss, textColor));
               var root = new VBox(region);
               root.setFillWidth(true);
               root.setStyle("-fx-background-color: " + bgCss + ";");
               appWindow.setScene(new Scene(root, scenePaint));
            } catch (Exception ex) {
               Logger.warn(ex, "Failed to build chart on JavaFX thread");
               // Disposing the canvas and creating widgets must happen on the SWT UI thread;
               // layout(true) then lets the text take the canvas's place.
               SwtUtils.runOnDisplay(appWindow, () -> {
                  appWindow.dispose();
                  showFallbackText(parent, chartJson);
                  parent.layout(true);
               });
            }
         });
      } catch (Exception e) {
         Logger.warn(e, "Failed to render chart from AI response");
         showFallbackText(parent, chartJson);
      }
   }

   /**
    * Converts the data entries to chart points, turning values into shares of the total when normalizing.
    */
   static List<ChartDataPoint> toChartEntries(List<ChartSpec.DataEntry> dataEntries, boolean normalize) {
      // Values 1 and 3 normalize to 0.25 and 0.75 of their total of 4. A total of zero or less
      // keeps the raw values, which avoids a division by zero.
      var total = normalize ? dataEntries.stream()
              .mapToDouble(ChartSpec.DataEntry::value)
              .sum() : 0.0;
      var result = new ArrayList<ChartDataPoint>(dataEntries.size());
      for (var e : dataEntries) {
         double val = normalize && total > 0 ? e.value() / total : e.value();
         result.add(new ChartDataPoint(e.label(), val));
      }
      return result;
   }

   /**
    * PIE and STACKED_BAR split the entries into several series with legend and labels; BAR and
    * HORIZONTAL_BAR plot one series with both hidden.
    */
   private static Region buildRegion(ChartSpec spec, List<ChartDataPoint> entries) {
      var seriesSpec = ChartSeries.of(entries);
      var chartBuilder = new ChartBuilder(false);
      if (null != spec.title()) {
         chartBuilder.title(spec.title());
      }

      return switch (spec.type()) {
         case PIE -> chartBuilder.multiSeries(seriesSpec.splitEntries()).legendVisible().labelsVisible().buildPieChart();
         case BAR -> chartBuilder.singleSeries(seriesSpec)
                 .legendHidden().labelsHidden().buildBarChart();
         case HORIZONTAL_BAR -> chartBuilder.singleSeries(seriesSpec)
                 .legendHidden().labelsHidden().buildHorizontalBarChart();
         case STACKED_BAR -> chartBuilder.multiSeries(seriesSpec.splitEntries()).legendVisible().labelsVisible().buildStackedBarChart();
      };
   }

   /**
    * Paints the chart, plot area and legend with the model background, and the title, tick labels
    * and legend items with the text color. Grid lines use the theme's tertiary background, or
    * #f0f0f0 if the theme has none.
    */
   private static String buildChartCss(String bgCss, String textColor) {
      var gridColor = Theme.getColorOrDefault("tertiary-background", "#f0f0f0");
      return ".chart-plot-background { -fx-background-color: " + bgCss + "; }\n" +
              ".chart { -fx-background-color: " + bgCss + "; }\n" +
              ".chart-title { -fx-text-fill: " + textColor + "; }\n" +
              ".axis { -fx-tick-label-fill: " + textColor + "; }\n" +
              ".chart-horizontal-grid-lines { -fx-stroke: " + gridColor + "; }\n" +
              ".chart-vertical-grid-lines { -fx-stroke: " + gridColor + "; }\n" +
              ".chart-legend { -fx-background-color: " + bgCss + "; }\n" +
              ".chart-legend-item { -fx-text-fill: " + textColor + "; }\n";
   }

   /**
    * Read-only wrapping text without a caret, grabbing width only.
    */
   private static void showFallbackText(Composite parent, String chartJson) {
      var text = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP);
      text.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
      text.setText(chartJson);
      text.setEditable(false);
      text.setCaret(null);
   }
}
