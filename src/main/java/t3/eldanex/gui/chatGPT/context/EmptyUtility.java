/*
 * Final and privately constructed, so no instance or subclass can exist.
 */
package t3.eldanex.gui.chatGPT.context;

final class EmptyUtility {

	private EmptyUtility() {}
}
