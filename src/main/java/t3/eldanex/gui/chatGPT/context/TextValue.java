/*
 * Holds one string value; the record adds no checks.
 */
package t3.eldanex.gui.chatGPT.context;

record TextValue(String value) {
}
