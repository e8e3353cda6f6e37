package t3.common.connection;

/**
 * Told of each tick of a periodic session refresh.
 */
public interface RefreshTickListener {

	void onRefreshTick(int seconds);
}
