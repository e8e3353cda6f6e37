package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * The two connections of a comparison: the left (source) side and the right (target) side; either
 * is null when its connection is not open.
 */
record ConnectionPair(MongoServerConnection left, MongoServerConnection right) {
}
