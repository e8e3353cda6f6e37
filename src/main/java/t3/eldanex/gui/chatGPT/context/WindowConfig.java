package t3.eldanex.gui.chatGPT.context;

/**
 * A pop-out window: the name its size is kept under, its width, the least height it may be given
 * and its height when first opened.
 */
public record WindowConfig(String id, int width, int minimumHeight, int height) {
}
