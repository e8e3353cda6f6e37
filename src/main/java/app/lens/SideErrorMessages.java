package app.lens;

/**
 * The refusals of one side of a comparison: its connection is not managed, or it names no
 * database or collection.
 */
record SideErrorMessages(String unmanagedConnectionMessage, String missingCollectionMessage) {
}
