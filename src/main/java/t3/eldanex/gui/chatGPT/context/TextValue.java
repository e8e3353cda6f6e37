package t3.eldanex.gui.chatGPT.context;

record TextValue(String value) {
}
