/*
 * Reads a chart spec from JSON into a type, an optional title and data entries, walking the parsed
 * tree with one shared ObjectMapper. A missing type, or missing or empty data, throws
 * IllegalArgumentException, and malformed JSON throws JsonProcessingException.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import app.utils.JsonModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ChartSpec(ChartType type, String title, List<DataEntry> data) implements JsonModel {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   public static ChartSpec fromJson(String json) throws JsonProcessingException {
      var tree = MAPPER.readTree(json);
      return new ChartSpec(
              parseType(tree),
              parseTitle(tree),
              parseDataEntries(tree)
      );
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public record DataEntry(
           @JsonProperty("label") String label,
           @JsonProperty("value") double value) implements JsonModel {
   }

   private static ChartType parseType(JsonNode root) throws JsonProcessingException {
      // The string is matched against the @JsonProperty names on ChartType, such as
      // "horizontalBar".
      var type = MAPPER.treeToValue(root.get("type"), ChartType.class);
      if (null != type) {
         return type;
      }

      throw new IllegalArgumentException("Chart type is required");
   }

   private static String parseTitle(JsonNode root) {
      var titleNode = root.get("title");
      // An absent or JSON null title gives null; other nodes give their text, so 5 becomes "5".
      return null != titleNode && !titleNode.isNull() ? titleNode.asText() : null;
   }

   private static List<DataEntry> parseDataEntries(JsonNode root) throws JsonProcessingException {
      var dataNode = root.get("data");
      // Each element becomes one DataEntry, keeping order; unknown fields in an entry are ignored.
      if (null != dataNode && !dataNode.isEmpty()) {
         var entries = new ArrayList<DataEntry>(dataNode.size());
         for (var node : dataNode) {
            entries.add(MAPPER.treeToValue(node, DataEntry.class));
         }

         return entries;
      }

      throw new IllegalArgumentException("Chart data cannot be null or empty");
   }

}
