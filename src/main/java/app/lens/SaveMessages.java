/*
 * Builds the user-facing text after tasks are sent. Results are paired with tasks by index, and a
 * result list shorter than the task list means the tasks past its end were not sent. summarizeSend
 * picks one of four messages: nothing to send, all sent, none sent, or a partial send that names
 * the first failure, lists the unsent tasks and warns that resending duplicates the sent ones.
 * Null lists count as empty.
 */
package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class SaveMessages {

    private static final String NO_REASON_GIVEN = "No reason was given";
    private static final String NO_TASKS_TO_SEND = "No tasks to send.";

    private SaveMessages() {}


    public static String notSentMessage(String subject) {
        return "The " + subject + " wasn't sent to 3T Lens. See the Studio 3T log for details.";
    }

    /**
     * True only when there is at least one task, one result per task and every result is a
     * SendSuccess.
     */
    public static boolean allSent(List<Task> tasks, List<SendResult> results) {
        List<Task> tasksInSend = nonNullList(tasks);
        List<SendResult> resultsInSend = nonNullList(results);
        return !tasksInSend.isEmpty()
                && resultsInSend.size() == tasksInSend.size()
                && resultsInSend.stream().allMatch(SendSuccess.class::isInstance);
    }

    public static String summarizeSend(
            String appName,
            List<Task> tasksInSend,
            List<SendResult> resultsInSend,
            TaskNotes notes) {
        List<Task> tasks = nonNullList(tasksInSend);
        List<SendResult> results = nonNullList(resultsInSend);

        if (tasks.isEmpty()) {
            return NO_TASKS_TO_SEND;
        }
        if (allSent(tasks, results)) {
            return sentMessage(appName, tasks, notes);
        }
        // Reached with some failures or missing results; zero successes, including an empty result
        // list, gives the failure text, anything else the partial text.
        if (countSucceeded(results) == 0) {
            return failureMessage(tasks.size(), results);
        }
        return partialSendMessage(appName, tasks, results, notes.getKind());
    }

    private static String sentMessage(String appName, List<Task> tasks, TaskNotes notes) {
        int count = tasks.size();
        String noun = count == 1 ? "1 task was" : count + " tasks were";
        return noun + " sent to " + appName + ".\n\n" + notes.monitorMessage(tasks);
    }

    private static String failureMessage(int total, List<SendResult> results) {
        String noun = total == 1 ? "Sending the task" : "Sending the tasks";
        // The reason comes from the first SendFailure; with none, e.g. an empty result list, the
        // default reason is used.
        String reason = firstErrorReason(results).orElse(NO_REASON_GIVEN);
        return noun + " to 3T Lens failed: " + withPeriod(reason);
    }

    private static String partialSendMessage(
            String appName,
            List<Task> tasks,
            List<SendResult> results,
            String exportKind) {
        int succeeded = countSucceeded(results);
        String verb = succeeded == 1 ? "was" : "were";

        List<String> parts = new ArrayList<>();
        // e.g. tasks A, B, C with results [success, failure 'timeout'] give "1 of 3 tasks was sent
        // to <app>. 'B' failed: timeout. Not sent: 'C'. Sending the copy again also creates a
        // duplicate of the task that was already sent."
        parts.add(succeeded + " of " + tasks.size() + " tasks " + verb + " sent to " + appName + ".");
        firstFailure(tasks, results).ifPresent(parts::add);
        notSentList(tasks, results).ifPresent(parts::add);
        parts.add(resendWarning(succeeded, exportKind));
        return String.join(" ", parts);
    }

    private static String resendWarning(int succeeded, String exportKind) {
        String duplicates = succeeded == 1
                ? "a duplicate of the task that was"
                : "duplicates of the tasks that were";
        return "Sending the " + exportKind + " again also creates " + duplicates + " already sent.";
    }

    private static Optional<String> firstFailure(List<Task> tasks, List<SendResult> results) {
        // Only index-paired results are checked, and only the first failure is named.
        int paired = Math.min(tasks.size(), results.size());
        for (int i = 0; i < paired; i++) {
            if (results.get(i) instanceof SendFailure failure) {
                return Optional.of("'" + tasks.get(i).getName() + "' failed: " + withPeriod(failure.reason()));
            }
        }
        return Optional.empty();
    }

    private static Optional<String> notSentList(List<Task> tasks, List<SendResult> results) {
        int paired = Math.min(tasks.size(), results.size());
        // Tasks from the end of the result list onward had no result and are listed as not sent.
        List<String> names = tasks.subList(paired, tasks.size()).stream()
                .map(task -> "'" + task.getName() + "'")
                .toList();
        return names.isEmpty()
                ? Optional.empty()
                : Optional.of("Not sent: " + String.join(", ", names) + ".");
    }

    private static Optional<String> firstErrorReason(List<SendResult> results) {
        return results.stream()
                .filter(SendFailure.class::isInstance)
                .map(SendFailure.class::cast)
                .map(SendFailure::reason)
                .findFirst();
    }

    private static int countSucceeded(List<SendResult> results) {
        return (int) results.stream().filter(SendSuccess.class::isInstance).count();
    }

    private static String withPeriod(String reason) {
        // Strips whitespace, swaps a null or blank reason for the default, then adds a period
        // unless it ends in '.', '!' or '?', e.g. ' Timed out ' becomes 'Timed out.'.
        String cleaned = StringUtils.defaultIfBlank(StringUtils.strip(reason), NO_REASON_GIVEN);
        return StringUtils.endsWithAny(cleaned, ".", "!", "?") ? cleaned : cleaned + ".";
    }

    private static <T> List<T> nonNullList(List<T> list) {
        return list == null ? List.of() : list;
    }

}
