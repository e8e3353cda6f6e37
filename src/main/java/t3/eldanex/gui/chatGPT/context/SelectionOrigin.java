/*
 * Marks whether a selection came from workspace tracking or from an explicit user choice.
 */
package t3.eldanex.gui.chatGPT.context;

public enum SelectionOrigin {
    WORKSPACE_TRACKING,
    EXPLICIT_USER_SELECTION
}
