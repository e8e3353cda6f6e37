package app.share;

/**
 * The kind of resource that is shared or listed (a MongoDB connection, ...).
 */
public enum QuickShareRecipient {
	MONGODB_CONNECTION
}
