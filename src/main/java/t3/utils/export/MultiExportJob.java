package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import t3.model.ExportItem;

/**
 * Several saved exports handed to the program to run one after the other.
 */
public class MultiExportJob {

	private final List<ExportItem> items;

	public MultiExportJob(List<ExportItem> items) {
		this.items = new ArrayList<>(items);
	}

	public List<ExportItem> getItems() {
		return items;
	}
}
