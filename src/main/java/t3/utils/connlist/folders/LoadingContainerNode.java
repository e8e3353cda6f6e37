package t3.utils.connlist.folders;

import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;

/**
 * A folder whose items are read from the server in the background the first time it opens.
 */
public abstract class LoadingContainerNode<T extends ColorableItem> extends ContainerNode<T> {

	/**
	 * Volatile because the background task sets it and other threads read it.
	 */
	private volatile boolean loaded;

	protected LoadingContainerNode(String name, DatabaseNode database) {
		super(name, database);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Reads the item names from the server. */
	protected abstract List<String> readNames();

	protected abstract T create(String itemName);

	/** Reads the items from the server now. */
	@Override
	public void reload() {
		try {
			setNames(readNames(), this::create);
		} catch (RuntimeException e) {
			// A failed read is logged, the old items stay, and the folder still counts as loaded.
			Logger.error(e, "Cannot load the {} of {}", getName(), getDatabaseName());
		}
		loaded = true;
	}

	/** Loads the items in the background, then gives this folder to the refresher. */
	public void load(Consumer refresher) {
		// The refresher is called inside the task, not on the caller's thread.
		new BackgroundTask(() -> {
			try {
				setNames(readNames(), this::create);
			} catch (RuntimeException e) {
				Logger.error(e, "Cannot load the {} of {}", getName(), getDatabaseName());
			}
			// Set before the refresher runs, so the refresher sees the folder as loaded.
			loaded = true;
			refresher.accept(this);
		}, "Load " + getName()).start();
	}
}
