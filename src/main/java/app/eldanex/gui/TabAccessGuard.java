/*
 * Decides whether opening the system.users or system.roles collection of a tree node directly
 * should be stopped. Each check returns false unless the node is that system collection and the
 * matching tab feature is enabled. Only then is a three-button dialog shown, and the user's choice
 * gives the result, with the dedicated tab opened when it is chosen.
 */
package app.eldanex.gui;

import org.eclipse.jface.dialogs.IDialogConstants;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.connlist.ProcedureNode;

/**
 * Guards direct access to the user and role system collections. Prompts the user to open the
 * dedicated Users / Roles tabs instead. Returns <code>true</code> when direct access should not
 * proceed.
 */
final class TabAccessGuard {

    private TabAccessGuard() {
        // utility class
    }

    static boolean checkUsersTab(AppWindow appWindow, ProcedureNode treeNode) {
        if (!treeNode.isSystemUsers()) {
            return false;
        }
        if (!PermissionChecker.isEnabled(Feature.USERS_TAB)) {
            return false;
        }
        return promptUsersTab(appWindow, treeNode);
    }

    static boolean checkRolesTab(AppWindow appWindow, ProcedureNode treeNode) {
        if (!treeNode.isSystemRoles()) {
            return false;
        }
        if (!PermissionChecker.isEnabled(Feature.ROLES_TAB)) {
            return false;
        }
        return promptRolesTab(appWindow, treeNode);
    }

    private static boolean promptUsersTab(AppWindow appWindow, ProcedureNode treeNode) {
        // The buttons map to 0 for the Users tab, 1 for opening directly and 2 for cancel.
        int open = MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), "User Management",
                "MongoDB discourages / disallows directly manipulating 'system.users'. "
                        + "Instead, it is highly recommended to use "
                        + PermissionChecker.getProductName() + "'s dedicated Users Tab to manage your users.",
                2, "system.users.direct_hotfix",
                new String[]{"Open Users Tab", "Open directly", IDialogConstants.CANCEL_LABEL}, 0,
                2);
        // Choice 0 opens the Users tab and stops direct access; 1 returns false so the direct open
        // continues; 2 or any other value returns true.
        if (open == 0) {
            TabOpener.createUsersTab(appWindow,
                    new SidebarTarget(
                            treeNode.getConnection(),
                            treeNode.getDatabaseName(),
                            null));
            return true;
        } else {
            return open != 1;
        }
    }

    private static boolean promptRolesTab(AppWindow appWindow, ProcedureNode treeNode) {
        int open = MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), "Role Management",
                "MongoDB discourages / disallows directly manipulating 'system.roles'. "
                        + "Instead, it is highly recommended to use "
                        + PermissionChecker.getProductName() + "'s dedicated Roles Tab to manage your roles.",
                2, "system.users.direct_hotfix",
                new String[]{"Open Roles Tab", "Open directly", IDialogConstants.CANCEL_LABEL}, 0,
                2);
        // The result follows the same mapping as the users prompt, with the Roles tab opened for
        // choice 0.
        if (open == 0) {
            TabOpener.createRolesTab(appWindow,
                    new SidebarTarget(
                            treeNode.getConnection(),
                            treeNode.getDatabaseName(),
                            null));
            return true;
        } else {
            return open != 1;
        }
    }

}
