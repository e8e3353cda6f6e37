/*
 * Abstraction for starting an AI help action from a prompt, returning a handle that can cancel it.
 */
package t3.eldanex.gui.chatGPT.context;

interface AiHelpActionLauncher {
public Cancellable run (String prompt, Runnable onChildLoaded);
}
