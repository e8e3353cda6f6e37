package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * Determines whether a dialog is attached to the main window or AI helper window.
 */
final class ShellHierarchy
{
	// Prevents instances of this class.
	private ShellHierarchy()
	{
	}

	/** Returns true when the active shell belongs to neither known hierarchy. */
	static boolean isInAnyHierarchy(Shell active, Shell root, Shell helper)
	{
		// A null or disposed active or root shell gives false, even though the method name reads
		// as a membership test.
		if (SwtUtils.isNullOrDisposed(active) || SwtUtils.isNullOrDisposed(root))
		{
			return false;
		}
		// True only when the active shell is in neither hierarchy, so a dialog that belongs to
		// either window gives false.
		return !isAncestor(active, root) && !isAncestor(active, helper);
	}

	// Returns true when the candidate is the start shell or one of its parent shells.
	private static boolean isAncestor(Shell start, Shell candidate)
	{
		if (SwtUtils.isNullOrDisposed(start) || SwtUtils.isNullOrDisposed(candidate))
		{
			return false;
		}
		Shell shell = start;
		// Walks up parent shells only; the walk stops at the first parent that is not a Shell or
		// at a disposed shell.
		while (!SwtUtils.isNullOrDisposed(shell))
		{
			if (shell == candidate)
			{
				return true;
			}
			Composite parent = shell.getParent();
			if (!(parent instanceof Shell))
			{
				return false;
			}
			shell = (Shell) parent;
		}
		return false;
	}
}
