/*
 * Holds filter, sort and projection as strings, each of which may be null.
 */
package t3.mcp.tools;

record QueryOptions(String filter, String sort, String projection) {
}
