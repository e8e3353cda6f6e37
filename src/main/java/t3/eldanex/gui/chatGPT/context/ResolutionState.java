package t3.eldanex.gui.chatGPT.context;

/** Outcome of rebinding attached tabs to the open ones: whether anything changed, and whether some are still unbound. */
record ResolutionState(boolean changed, boolean unresolved) {
}
