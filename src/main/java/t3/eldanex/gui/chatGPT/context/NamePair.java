package t3.eldanex.gui.chatGPT.context;

/** An original name and the new name given to its copy. */
record NamePair(String originalName, String newName) {
}
