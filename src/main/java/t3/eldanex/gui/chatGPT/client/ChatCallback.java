/*
 * Receives streamed text fragments, the final reply text, or an error.
 */
package t3.eldanex.gui.chatGPT.client;

public interface ChatCallback {

    void onPartialText(String text);

    void onCompleteText(String text);

    void onError(Throwable error);
}
