/*
 * Holds an optional limit and skip as boxed Integers, so either may be null.
 */
package t3.mcp.tools;

record PagingOptions(Integer limit, Integer skip) {
}
