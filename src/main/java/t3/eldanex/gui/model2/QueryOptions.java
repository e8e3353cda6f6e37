/*
 * Holds query settings: a scan mode, a number of documents to scan and an optional time limit in
 * milliseconds, and converts them to and from a map. The public constructor defaults to QUICK mode
 * and 200 documents, while the time limit stays zero until set.
 */
package t3.eldanex.gui.model2;

import java.util.HashMap;
import java.util.Map;

public class QueryOptions {

   private ExecutionMode scanMode;
   private int numDocsToScan;
   private long maxTimeMS;

   public QueryOptions() {
      this.scanMode = ExecutionMode.QUICK;
      this.numDocsToScan = 200;
   }

   private QueryOptions(ExecutionMode mode, int numDocsToScan) {
      this.scanMode = mode;
      this.numDocsToScan = numDocsToScan;
   }

   public ExecutionMode getScanMode() {
      return scanMode;
   }

   public int getNumDocsToScan() {
      return numDocsToScan;
   }

   public long getMaxTimeMS() {
      return maxTimeMS;
   }

   public void setMaxTimeMS(long maxTimeMS) {
      this.maxTimeMS = maxTimeMS;
   }

   public void setScanMode(ExecutionMode mode) {
      this.scanMode = mode;
   }

   public void setNumDocsToScan(int numDocsToScan) {
      this.numDocsToScan = numDocsToScan;
   }

   public Map toMap() {
      Map map = new HashMap();
      // The mode is stored by enum name so fromMap can restore it with valueOf; a null mode throws
      // NullPointerException here.
      map.put("scanMode", scanMode.name());
      map.put("numDocsToScan", numDocsToScan);
      // Zero or a negative limit is treated as unset and left out of the map.
      if (maxTimeMS > 0) {
         map.put("maxTimeMS", maxTimeMS);
      }
      return map;
   }

   public static QueryOptions fromMap(Map map) {
      ExecutionMode scanMode = ExecutionMode.valueOf((String) map.get("scanMode"));
      // Unboxing throws if the key is missing; the time limit is optional and accepted from any
      // Number, so an Integer 5000 becomes 5000L.
      int numDocsToScan = (Integer) map.get("numDocsToScan");
      QueryOptions options = new QueryOptions(scanMode, numDocsToScan);

      Object maxTimeObj = map.get("maxTimeMS");
      if (maxTimeObj instanceof Number) {
         options.setMaxTimeMS(((Number)maxTimeObj).longValue());
      }

      return options;
   }
}
