/*
 * Mutable holder for two ints, both starting at zero.
 */
package t3.mcp.mongo;

class IntPair {

    int first;

    int second;
}
