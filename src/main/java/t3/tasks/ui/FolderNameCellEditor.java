/*
 * Edits item names in tree cells: shows the current name, renames DocsView nodes through
 * TaskRepository, then refreshes the panel's list.
 */
package t3.tasks.ui;

import java.io.IOException;

import org.eclipse.jface.viewers.TreeViewer;

import app.eldanex.gui.AppWindow;
import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.DocsView;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.TextEditingSupport;

class FolderNameCellEditor extends TextEditingSupport {
	
	final TaskEditor parentPanel;
	
	FolderNameCellEditor(TaskEditor projectPanel, TreeViewer viewer) {
		super(viewer);
		this.parentPanel = projectPanel;
	}
	
	protected Object getValue(Object element) {
		// Non-DataItem elements show an empty string.
		if(element instanceof DataItem)
			return ((DataItem)element).getName();
		
		return "";
	}
	
	protected void setValue(Object element, Object value) {
		DataItem node = (DataItem)element; 
		String text = (String)value;
		
		// Other node types and blank input such as "  " are dropped without any message.
		if(node instanceof DocsView && !text.isBlank()) {
			try {
				TaskRepository.instance().rename(node, text);
			} catch (IOException e) {
				MessageDialogs.showInfo(AppWindow.getShell(), "Folder name exists", e.getMessage());
				return;
			}			
			
			parentPanel.listRefresher.refreshView();
		}
	}
	
	@Override
	protected boolean canEdit(Object element) {
		// Every element must be a DataItem, or the cast fails.
		return ((DataItem)element).isEditable();
	}
}
