/*
 * Lists the three query modes: find query, aggregation and script.
 */
package t3.eldanex.gui.chatGPT.context;

enum QueryMode {
    FIND_QUERY,
    AGGREGATION,
    SCRIPT
}
