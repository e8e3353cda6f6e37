package t3.eldanex.gui.chatGPT.context;

/** One conversation tab: its id and the label shown (titles made unique with a number). */
record ConversationItem(String id, String label) {
}
