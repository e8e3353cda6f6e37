package t3.eldanex.gui.chatGPT.context;

/** How many open tabs and how many collections are attached to a question. */
record ItemCounts(int tabCount, int connectionCount) {
}
