/*
 * Runs git as a child process in a repository folder and turns each run into a CommandResult whose
 * success flag is true only for exit code 0. runProcess starts git, drains its merged output on a
 * second thread and waits up to two minutes, while runGitWithSummary swaps empty output for a
 * short message. The public methods chain these runs and stop at a failed step: fetch adds a
 * behind count, sync stages, commits and pushes once an origin remote exists, and resetToRemote
 * fetches before a hard reset.
 */
package t3.git;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class GitCommands {

    private static final int TIMEOUT_MINUTES = 2;

    public static boolean isRemoteConfigured(RepoDirectory repoDir) {
        return runGitWithSummary(repoDir, "git", "remote", "get-url", "origin").isSuccess();
    }

    public static boolean hasUncommittedChanges(RepoDirectory repoDir) {
        // Uses runProcess directly because runGitWithSummary would turn a clean tree's empty
        // output into non-blank text; a failed status call counts as a clean tree.
        CommandResult result = runProcess(repoDir, "git", "status", "--porcelain");
        return result.isSuccess() && !result.output().isBlank();
    }

    public static CommandResult addRemote(RepoDirectory repoDir, RemoteUrl remoteUrl) {
        return runGitWithSummary(repoDir, "git", "remote", "add", "origin", remoteUrl.value());
    }

    public static CommandResult fetch(RepoDirectory repoDir) {
        CommandResult fetchResult = runGitWithSummary(repoDir, "git", "fetch");
        if (!fetchResult.isSuccess()) {
            return fetchResult;
        }
        int behind = countBehind(repoDir);
        return new CommandResult(true, fetchResult.output(), false, behind);
    }

    public static int countBehind(RepoDirectory repoDir) {
        // Counts upstream commits that HEAD lacks; with no upstream set this gives -1 and the
        // commits last fetched are counted instead, and if that fails too the result is 0.
        int behind = countCommits(repoDir, "HEAD..@{u}");
        if (behind >= 0) return behind;
        return Math.max(countCommits(repoDir, "HEAD..FETCH_HEAD"), 0);
    }

    private static int countCommits(RepoDirectory repoDir, String range) {
        CommandResult result = runGitWithSummary(repoDir, "git", "rev-list", "--count", range);
        // -1 covers both a failed call and non-numeric output, such as the substitute message
        // given for empty output.
        if (!result.isSuccess()) return -1;
        try {
            return Integer.parseInt(result.output().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static CommandResult sync(RepoDirectory repoDir) {
        if (!isRemoteConfigured(repoDir)) {
            return new CommandResult(false, "No remote configured. Add a remote first.", true);
        }
        CommandResult addResult = runGitWithSummary(repoDir, "git", "add", "-A");
        if (!addResult.isSuccess()) {
            return new CommandResult(false, "Staging failed: " + addResult.output());
        }
        CommandResult commitResult = runGitWithSummary(repoDir, "git", "commit", "-m", "Auto-commit: sync local changes");
        // git commit exits non-zero when nothing is staged; the merged output text separates that
        // case so a clean tree still goes on to push.
        if (!commitResult.isSuccess() && !commitResult.output().contains("nothing to commit")) {
            return new CommandResult(false, "Commit failed: " + commitResult.output());
        }
        return runGitWithSummary(repoDir, "git", "push");
    }

    public static CommandResult pull(RepoDirectory repoDir) {
        return runGitWithSummary(repoDir, "git", "pull");
    }

    public static CommandResult resetToRemote(RepoDirectory repoDir) {
        CommandResult fetchResult = runGitWithSummary(repoDir, "git", "fetch");
        if (!fetchResult.isSuccess()) {
            return new CommandResult(false, "Fetch failed: " + fetchResult.output());
        }
        // FETCH_HEAD is what the fetch above brought in, so no upstream branch is needed; local
        // changes to tracked files are discarded.
        return runGitWithSummary(repoDir, "git", "reset", "--hard", "FETCH_HEAD");
    }

    private static CommandResult runGitWithSummary(RepoDirectory repoDir, String... args) {
        CommandResult result = runProcess(repoDir, args);
        if (result.output().isEmpty()) {
            String summary = result.isSuccess() ? "Completed successfully." : "Command failed with no output.";
            return new CommandResult(result.isSuccess(), summary, result.isRetryable(), result.behindCount());
        }
        return result;
    }

    private static CommandResult runProcess(RepoDirectory repoDir, String... args) {
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.directory(repoDir.asFile());
            // One reader thread drains both streams, so git cannot stall on a full pipe while this
            // thread waits.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            CompletableFuture<String> outputFuture = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Output lines "a" and "b" become "a\nb", with no trailing newline.
                    return r.lines().collect(Collectors.joining("\n"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            boolean finished = process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            if (!finished) {
                process.destroyForcibly();
                return new CommandResult(false, "Git command timed out after " + TIMEOUT_MINUTES + " minutes");
            }
            String output;
            try {
                // The process has ended here, so this only waits for the reader to finish.
                output = outputFuture.get();
            } catch (ExecutionException e) {
                return new CommandResult(false, "Error running git command: " + e.getCause().getMessage());
            }
            return new CommandResult(process.exitValue() == 0, output);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up.
            Thread.currentThread().interrupt();
            return new CommandResult(false, "Error running git command: " + e.getMessage());
        } catch (IOException e) {
            return new CommandResult(false, "Error running git command: " + e.getMessage());
        }
    }
}
