/*
 * A Consumer that disposes the DetailsSash given to accept and then, if the sash sat directly in a
 * Shell, disposes that shell as well.
 */
package t3.utils.swt.tabs;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DetailsSash;

class ParentShellCloser implements Consumer {
		final TabFolderManager controller;
		ParentShellCloser(TabFolderManager controller) {
			this.controller = controller;
		}

		public void closeSash(DetailsSash sash) {
			// The parent is read before dispose, because it cannot be queried afterwards.
			Composite parent = sash.getParent();
			sash.dispose();
			if(parent instanceof Shell) {
				parent.dispose();
			}
		}

		@Override
		public void accept(Object s) {
			closeSash((DetailsSash) s);
		}
	}
