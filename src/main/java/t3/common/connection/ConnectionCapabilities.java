package t3.common.connection;

/**
 * Told of each tick of a periodic session refresh.
 */
public interface ConnectionCapabilities {

	void onRefreshTick(int seconds);
}
