/*
 * Holds one menu entry's text, image and selection handler; the no-argument constructor makes a
 * placeholder whose three values are null.
 */
package t3.tasks.ui;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;

public class EventHub {
	
	final String text;
	final Image image;
	final Consumer onSelect;
	final boolean placeholder;
	
		
	public EventHub() {
		text = null;
		image = null;
		onSelect = null;
		placeholder = true;
	}
	
	public EventHub(String text, Image image, Consumer onSelect) {
		this.text = text;
		this.image = image;
		this.onSelect = onSelect;
		this.placeholder = false;
	}

}
