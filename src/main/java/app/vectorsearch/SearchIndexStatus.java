package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

/**
 * Unknown server keys are ignored, so new status fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SearchIndexStatus {

  @JsonProperty("name")
  private String name;

  @JsonProperty("type")
  private String type;

  @JsonProperty("status")
  private String status;

  /**
   * Primitive, so a missing queryable reads as false.
   */
  @JsonProperty("queryable")
  private boolean queryable;

  @JsonProperty("message")
  private String message;

  @JsonProperty("latestDefinition")
  private LatestIndexDefinition latestDefinition;

  @JsonProperty("statusDetail")
  private ReplicaIndexStatus[] statusDetail;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getStatus() {
    return status;
  }

  public boolean isQueryable() {
    return queryable;
  }

  public String getMessage() {
    return message;
  }

  public List<SearchField> getFields() {
    if (latestDefinition != null && latestDefinition.fields != null) {
      // A fixed-size view over the array, not a copy.
      return Arrays.asList(latestDefinition.fields);
    }
    return List.of();
  }

  /** The replica-set statuses, or an empty list when none were reported. */
  public List<ReplicaIndexStatus> getStatusDetails() {
    // Null entries in the array are dropped.
    return statusDetail == null ? List.of() : Arrays.stream(statusDetail).filter(Objects::nonNull).toList();
  }

  /**
   * Collects the issues reported for this index: the top-level {@code message}, each
   * replica's {@code mainIndex}/{@code stagedIndex} messages, and the synonym mapping errors
   * found in the raw document.
   *
   * <p>Only entries with a non-blank text are returned.
   */
  public List<IndexIssue> collectIssues(final Document document) {
    final List<IndexIssue> issues = new ArrayList<>();

    // Added even when message is null; the filter at the end drops blank entries.
    issues.add(new IndexIssue("index", message));
    final ReplicaIndexStatus[] details = statusDetail == null ? new ReplicaIndexStatus[0] : statusDetail;
    for (int i = 0; i < details.length; i++) {
      final ReplicaIndexStatus detail = details[i];
      if (detail != null) {
        // Falls back to the array position when the replica has no hostname, as in
        // "statusDetail[0] / mainIndex".
        final String label = (detail.getHostname() != null ? detail.getHostname() : "statusDetail[" + i + "]") + " / ";
        addStatusMessage(issues, label + "mainIndex", detail.getMainIndex());
        addStatusMessage(issues, label + "stagedIndex", detail.getStagedIndex());
      }
    }

    // Synonym errors are read from the raw document, not from the mapped fields.
    addTopLevelIssues(issues, document);

    return issues.stream().filter(IndexIssue::isValid).toList();
  }

  private static void addStatusMessage(final List<IndexIssue> issues, final String path, final IndexStatusInfo status) {
    if (status != null) {
      issues.add(new IndexIssue(path, status.getMessage()));
    }
  }

  private static final String SEPARATOR = " / ";

  private static final String STATUS_DETAIL_KEY = "statusDetail";

  private static final String MAIN_INDEX_KEY = "mainIndex";

  private static final String STAGED_INDEX_KEY = "stagedIndex";

  private static final String SYNONYM_STATUS_KEY = "synonymMappingStatusDetail";

  /** Walks the raw document for {@code statusDetail} and synonym mapping failures. */
  private static void addTopLevelIssues(final List<IndexIssue> issues, final Document document) {
    // Empty prefix, so top-level synonym issues are labelled just "synonym 'name'".
    addSynonymIssues(issues, "", document);

    // Without a statusDetail list, only top-level synonym issues are added.
    if (!(document.get(STATUS_DETAIL_KEY) instanceof List details)) {
      return;
    }

    for (int i = 0; i < details.size(); i++) {
      final Object source = details.get(i);
      // Skipped entries still take their index, so fallback labels keep each replica's list
      // position.
      if (!(source instanceof Document replica)) {
        continue;
      }
      addReplicaIssues(issues, replica, i);
    }
  }

  /** Adds the synonym mapping errors of one replica's {@code mainIndex} and {@code stagedIndex}. */
  private static void addReplicaIssues(final List<IndexIssue> issues, final Document replica, final int i) {
    final String hostname = replica.get("hostname") instanceof String h ? h : null;
    // Same label form as collectIssues, as in "statusDetail[1] / stagedIndex / synonym 'name'".
    final String replicaLabel = (hostname != null ? hostname : "statusDetail[" + i + "]") + SEPARATOR;
    for (String indexKey : List.of(MAIN_INDEX_KEY, STAGED_INDEX_KEY)) {
      final Object value = replica.get(indexKey);
      if (value instanceof Document indexDoc) {
        addSynonymIssues(issues, replicaLabel + indexKey + SEPARATOR, indexDoc);
      }
    }
  }

  /** Records the error of each {@code synonymMappingStatusDetail} entry under {@code path}. */
  private static void addSynonymIssues(final List<IndexIssue> issues, final String path, final Document status) {
    for (Object entry : getSynonymMappings(status)) {
      if (!(entry instanceof Document mapping)) {
        continue;
      }
      mapping.forEach((name, value) -> {
        // Only entries with a string message become issues; the mapping's key gives the synonym
        // name.
        if (value instanceof Document detail && detail.get("message") instanceof String msg) {
          issues.add(new IndexIssue(path + "synonym '" + name + "'", msg));
        }
      });
    }
  }

  /**
   * @param status a status document ({@code mainIndex}, {@code stagedIndex}, or the top level) that
   *               may report {@code synonymMappingStatusDetail}
   * @return the synonym mapping entries, normalising a single-document or absent value to a list
   */
  private static List getSynonymMappings(final Document status) {
    // Either key spelling is accepted. The singular one wins whenever it is present, even if its
    // value is null.
    final Object value = status.containsKey(SYNONYM_STATUS_KEY)
        ? status.get(SYNONYM_STATUS_KEY)
        : status.get("synonymMappingStatusDetails");
    if (value instanceof List list) {
      return list;
    }
    // A single value is wrapped as a one-element list, and an absent value becomes an empty list.
    return value == null ? List.of() : List.of(value);
  }
}
