/*
 * Sealed contract for six task kinds, exposing name, description and type.
 */
package app.lens;

public sealed interface Task
        permits ImportTask, ExportTask, ComparisonTask, CopyTask, ViewDefinition, AggregationTask {

    String getName();

    String description();

    String getType();
}
