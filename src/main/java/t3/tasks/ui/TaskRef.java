/*
 * Builds and shows confirmation dialogs before running or scheduling tasks of various kinds. Each
 * public confirm method picks a label string by JobKind, composes a title and message through the
 * two private builders and returns true when the user confirms. The data-masking variant instead
 * takes its message and count from TaskSummaries and uses a two-button choice dialog. The class
 * holds only static methods and keeps no state.
 */
package t3.tasks.ui;

import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

import t3.tasks.TaskSummaries;
import app.utils.DocumentMessages;
import t3.utils.gui.connection.MessageDialogs;

public class TaskRef {

    /**
     * Private so the class is never instantiated.
     */
    private TaskRef() {
    }

    /**
     * Example: ("Export", JOB_EXECUTION) gives "Confirm Export"; ("Export", JOB_SCHEDULING) gives
     * "Confirm scheduling of Export".
     */
    private static String buildTitle(final String task, final JobKind kind) {
        final StringBuilder sb = new StringBuilder();

        sb.append("Confirm ");

        if (kind == JobKind.JOB_SCHEDULING) {
            sb.append("scheduling of ");
        }

        sb.append(task);

        return sb.toString();
    }

    /**
     * The count phrase comes from DocumentMessages.describeCount; scheduling adds " when this task
     * is executed". For JOB_EXECUTION the result is "In total, <count phrase> will be run." then a
     * blank line and "Would you like to continue?".
     */
    private static String buildMessage(final String task, final int taskCount, final JobKind kind) {
        final StringBuilder sb = new StringBuilder();

        sb.append("In total, ").append(DocumentMessages.describeCount(taskCount, task)).append(" will be run");

        if (kind == JobKind.JOB_SCHEDULING) {
            sb.append(" when this task is executed");
        }

        // Two platform line separators leave one empty line between the sentence and the question.
        sb.append(".").append(Strings.repeat(System.lineSeparator(), 2));
        sb.append("Would you like to continue?");

        return sb.toString();
    }

    public static boolean confirmExport(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        // A null kind throws NullPointerException at the switch; the default branch is reached
        // only by a constant other than the two handled.
        switch (kind) {
            case JOB_EXECUTION:
                optOut = "export_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "export_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        // The chosen string goes to confirmWithLabel as its last argument, and the method returns
        // that call's result.
        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Export", kind),
                buildMessage("export unit", taskCount, kind),
                optOut);
    }

    /**
     * Same flow as confirmExport, with IntelliShell Script wording and its own label strings.
     */
    public static boolean confirmIntelliShell(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "intelliShell_script_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "intelliShell_script_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("IntelliShell Script", kind),
                buildMessage("intelliShell script unit", taskCount, kind),
                optOut);
    }

    /**
     * Same flow, titled "Migration" and counting export units.
     */
    public static boolean confirmMigrationToSql(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "migration_to_sql_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "migration_to_sql_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Migration", kind),
                buildMessage("export unit", taskCount, kind),
                optOut);
    }

    /**
     * Same flow, titled "Migration" and counting import units.
     */
    public static boolean confirmMigrationFromSql(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "migration_from_sql_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "migration_from_sql_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Migration", kind),
                buildMessage("import unit", taskCount, kind),
                optOut);
    }

    /**
     * Same flow for imports.
     */
    public static boolean confirmImport(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "import_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "import_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Import", kind),
                buildMessage("import unit", taskCount, kind),
                optOut);
    }

    /**
     * Same flow for Data Compare & Sync, counting comparisons.
     */
    public static boolean confirmDataCompare(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "dcs_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "dcs_job_execution";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Data Compare & Sync", kind),
                buildMessage("comparison", taskCount, kind),
                optOut);
    }

    /**
     * Same flow for Reschema units.
     */
    public static boolean confirmReschema(final Shell shell, final int taskCount, final JobKind kind) {
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "reschema_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "reschema_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        return MessageDialogs.confirmWithLabel(shell,
                buildTitle("Reschema", kind),
                buildMessage("reschema unit", taskCount, kind),
                optOut);
    }

    public static boolean confirmDataMasking(final Shell shell,
                                             final List panels,
                                             final JobKind kind) {
        // The boolean tells summarize whether the job is being scheduled; the pair's first value
        // is shown as the message and the second is passed as the integer argument to
        // showChoiceWithLabel.
        final Pair<String, Integer> msg = TaskSummaries.summarize(panels, kind == JobKind.JOB_SCHEDULING);
        final String optOut;

        switch (kind) {
            case JOB_EXECUTION:
                optOut = "dm_job_execution";
                break;
            case JOB_SCHEDULING:
                optOut = "dm_job_scheduling";
                break;
            default:
                throw new IllegalStateException("Invalid task confirmation dialog type");
        }

        // Buttons are OK and Cancel; the method returns true only when the chosen index is 0, the
        // OK button.
        return MessageDialogs.showChoiceWithLabel(shell,
                                   buildTitle("Data Masking", kind),
                                   msg.getFirst(),
                                   msg.getSecond(),
                                   optOut,
                                   new String[]{IDialogConstants.OK_LABEL, "Cancel"},
                                   0, 1) == 0;
    }
}
