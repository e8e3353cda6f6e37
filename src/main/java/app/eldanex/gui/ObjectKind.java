/*
 * Two kinds, users and roles, each supplying a feature gate, a telemetry action, dialog and tab
 * texts, and rules for resolving and checking the selected target. A caller can therefore handle
 * either management tab through the same abstract methods. The constants differ in the resolver
 * they use, in their selection prompt, and in whether the $external database is rejected.
 */
package app.eldanex.gui;

import java.util.Optional;

enum ObjectKind {

    USERS {
        @Override
        app.utils.Feature feature() {
            return app.utils.Feature.USERS_TAB;
        }

        @Override
        Runnable telemetryLogger() {
            return t3.utils.logging.TelemetryReporter.INSTANCE::logOpenedUsersTab;
        }

        @Override
        String dialogTitle() {
            return "User Management";
        }

        @Override
        String unsupportedVersionFeatureDescription() {
            return "user management";
        }

        @Override
        String tabTitlePrefix() {
            return "Users: ";
        }

        @Override
        String sidebarDialogTitle() {
            return "Users Tab";
        }

        @Override
        String unresolvedSelectionMessage() {
            return "Please select a database or a user in the connection tree in the left-hand pane.";
        }

        // Users resolve the sidebar target with asOptionalNode, while roles use
        // asOptionalTreeNode.
        @Override
        Optional resolveSidebarTarget(final Object selected, final boolean mustLink) {
            return ObjectOptionals.asOptionalNode(selected, mustLink);
        }

        // Users never report an unsupported target, so any database name is accepted.
        @Override
        java.util.Optional<String> unsupportedTargetMessage(final String databaseName) {
            return java.util.Optional.empty();
        }
    },
    ROLES {
        @Override
        app.utils.Feature feature() {
            return app.utils.Feature.ROLES_TAB;
        }

        @Override
        Runnable telemetryLogger() {
            return t3.utils.logging.TelemetryReporter.INSTANCE::logOpenedRolesTab;
        }

        @Override
        String dialogTitle() {
            return "Roles Management";
        }

        @Override
        String unsupportedVersionFeatureDescription() {
            return "roles management";
        }

        @Override
        String tabTitlePrefix() {
            return "Roles: ";
        }

        @Override
        String sidebarDialogTitle() {
            return "Roles Tab";
        }

        @Override
        String unresolvedSelectionMessage() {
            return "Please select a database in the connection tree in the left-hand pane.";
        }

        @Override
        Optional resolveSidebarTarget(final Object selected, final boolean mustLink) {
            return ObjectOptionals.asOptionalTreeNode(selected, mustLink);
        }

        // Roles reject the $external database with a message; an empty Optional means the target
        // is supported.
        @Override
        java.util.Optional<String> unsupportedTargetMessage(final String databaseName) {
            return t3.utils.connlist.DatabaseNode.isExternalDatabase(databaseName)
                    ? java.util.Optional.of("This operation is not available on $external.")
                    : java.util.Optional.empty();
        }
    };

    abstract app.utils.Feature feature();

    /**
     * Returns the logging action as a method reference, so nothing is logged until the caller runs
     * it.
     */
    abstract Runnable telemetryLogger();

    abstract String dialogTitle();

    abstract String unsupportedVersionFeatureDescription();

    abstract String tabTitlePrefix();

    abstract String sidebarDialogTitle();

    abstract String unresolvedSelectionMessage();

    /**
     * Returns a raw Optional, so the value type is unchecked for callers.
     */
    abstract Optional resolveSidebarTarget(Object selected, boolean mustLink);

    abstract java.util.Optional<String> unsupportedTargetMessage(String databaseName);
}
