/*
 * Names three data formats, JSON, CSV and BSON, as enum constants.
 */
package app.lens;

public enum DataFormat {
    JSON, CSV, BSON
}
