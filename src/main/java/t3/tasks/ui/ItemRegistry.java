/*
 * Keeps toolbar items by name for lookup and iteration; iterator, forEach and spliterator all walk
 * the same map values.
 */
package t3.tasks.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.ToolItem;

public class ItemRegistry implements Iterable<ToolItem>{
	/**
	 * A HashMap, so iteration order is unspecified and need not match the order items were added.
	 */
	private HashMap<String, ToolItem> toolItems;
	final TaskToolBar panel;
	
	public ItemRegistry(TaskToolBar panel) {
		this.panel = panel;
		this.toolItems = new HashMap<String, ToolItem>();
	}
	
	public void addItem(String name, ToolItem item) {
		// Adding under an existing name replaces the earlier item.
		toolItems.put(name, item);
	}
	
	@Override
	public Iterator<ToolItem> iterator() {
		return toolItems.values().iterator();
	}
	
	@Override
	public void forEach(Consumer<? super ToolItem> action) {
		this.toolItems.values().forEach(action);
	}
	
	@Override
	public Spliterator<ToolItem> spliterator() {
		return this.toolItems.values().spliterator();
	}

	public ToolItem getItem(String name) {
		// Returns null for a name that was never added.
		return this.toolItems.get(name);
	}
	
	
}
