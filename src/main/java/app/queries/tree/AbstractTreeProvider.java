/*
 * Base for JFace tree content providers, keeping items in one synchronized list that getItems
 * hands out directly.
 */
package app.queries.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

public abstract class AbstractTreeProvider implements ITreeContentProvider {
    protected final List items = Collections.synchronizedList(new ArrayList<>());

    public List getItems() {
        return items;
    }
}
