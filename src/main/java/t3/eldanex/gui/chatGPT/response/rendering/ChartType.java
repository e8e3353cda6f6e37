/*
 * Chart kinds as spelled in the spec's type field; needsNormalization is true only for PIE and
 * STACKED_BAR, whose values are shown as shares.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import com.fasterxml.jackson.annotation.JsonProperty;

import app.utils.JsonModel;

public enum ChartType implements JsonModel {
   @JsonProperty("pie") PIE,
   @JsonProperty("bar") BAR,
   @JsonProperty("horizontalBar") HORIZONTAL_BAR,
   @JsonProperty("stackedBar") STACKED_BAR;

   public boolean needsNormalization() {
      return this == PIE || this == STACKED_BAR;
   }
}
