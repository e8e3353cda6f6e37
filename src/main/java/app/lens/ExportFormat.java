package app.lens;

/**
 * The data format of an export file.
 */
public enum ExportFormat
{
    JSON,
    CSV
}
