/*
 * Fluent builder for one ActionMenuItem in a parent menu, created as a push, check or radio item.
 * Each setter returns the builder for chaining. A chain ends either with onSelect, which attaches
 * a RunnableSelectionListener for the task, or with build, which returns the item without a
 * listener. finish reserves image space on the item.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;

final class MenuItemBuilder {
	private final ActionMenuItem item;

	private MenuItemBuilder(Menu parent, int style) {
		item = new ActionMenuItem(parent, style);
	}

	static MenuItemBuilder createPushItem(Menu parent) {
		return new MenuItemBuilder(parent, SWT.PUSH);
	}

	static MenuItemBuilder createCheckItem(Menu parent) {
		return new MenuItemBuilder(parent, SWT.CHECK);
	}

	static MenuItemBuilder createRadioItem(Menu parent) {
		return new MenuItemBuilder(parent, SWT.RADIO);
	}

	MenuItemBuilder setText(String text) {
		item.setText(text);
		return this;
	}

	MenuItemBuilder setEnabled(boolean enabled) {
		item.setEnabled(enabled);
		return this;
	}

	MenuItemBuilder withKeyBinding(MenuAction action) {
		KeyBindings.bind(item, action);
		return this;
	}

	MenuItemBuilder withImage(Image image) {
		item.setImage(image);
		return this;
	}
	
	MenuItemBuilder finish() {
		item.reserveImageSpace();
		return this;
	}
	
	ActionMenuItem onSelect(Runnable task) {
		item.addSelectionListener(new RunnableSelectionListener(this, task));
		return item;
	}

	ActionMenuItem build() {
		return item;
	}
}
