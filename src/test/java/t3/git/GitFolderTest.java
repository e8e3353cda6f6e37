/*
 * Runs the real git command line in a temporary folder to build a bare remote and its clones, then
 * calls GitCommands on a RepoDirectory that wraps a clone's path. One test follows the folder
 * through sync, fetch, pull and reset while a second clone pushes changes. The other test starts
 * from a repository with no remote and adds one.
 */
package t3.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A git-backed query folder against a local bare repository as its remote: sync pushes local
 * changes, fetch counts what the folder is behind, pull and reset bring the remote's state.
 */
class GitFolderTest {

	/**
	 * An instance field, so each test gets a fresh, empty folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Prepends git to the arguments and merges stderr into stdout. All output is read before
	 * waiting, so the process never blocks on a full pipe; an exit code other than 0 fails with
	 * that output as the message.
	 */
	private static void git(Path where, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(where.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	private Path cloneOf(Path remote, String name) throws Exception {
		git(dir, "clone", "-q", remote.toString(), name);
		Path clone = dir.resolve(name);
		// Each clone gets its own identity, so commits succeed without any global git
		// configuration.
		git(clone, "config", "user.email", "tester@example.test");
		git(clone, "config", "user.name", "Tester");
		return clone;
	}

	@Test
	void syncFetchPullAndResetAgainstABareRemote() throws Exception {
		Path remote = dir.resolve("remote.git");
		// -b main names the remote's first branch, so that pushing HEAD:main creates the branch
		// that later clones check out.
		git(dir, "init", "-q", "--bare", "-b", "main", remote.toString());
		Path seed = cloneOf(remote, "seed");
		Files.writeString(seed.resolve("README"), "queries\n");
		git(seed, "add", "-A");
		git(seed, "commit", "-q", "-m", "seed");
		git(seed, "push", "-q", "origin", "HEAD:main");

		// This clone is made after the seed push, so it starts level with the remote.
		RepoDirectory folder = new RepoDirectory(cloneOf(remote, "mine").toString());
		assertTrue(GitCommands.isRemoteConfigured(folder));
		assertFalse(GitCommands.hasUncommittedChanges(folder));

		// A new query in the folder is committed and pushed by sync.
		Files.writeString(Path.of(folder.value(), "orders.js"), "db.orders.find({})\n");
		assertTrue(GitCommands.hasUncommittedChanges(folder));
		CommandResult synced = GitCommands.sync(folder);
		assertTrue(synced.isSuccess(), synced.getMessage());
		assertFalse(GitCommands.hasUncommittedChanges(folder));
		Path other = cloneOf(remote, "other");
		assertTrue(Files.exists(other.resolve("orders.js")));

		// Someone else pushes: fetch reports one commit behind, pull brings it in.
		Files.writeString(other.resolve("users.js"), "db.users.find({})\n");
		git(other, "add", "-A");
		git(other, "commit", "-q", "-m", "users query");
		git(other, "push", "-q");
		CommandResult fetched = GitCommands.fetch(folder);
		assertTrue(fetched.isSuccess(), fetched.getMessage());
		// Exactly one commit was pushed from the other clone, so the folder is one behind.
		assertEquals(1, fetched.behindCount());
		assertTrue(GitCommands.pull(folder).isSuccess());
		assertTrue(Files.exists(Path.of(folder.value(), "users.js")));
		// After the pull the folder is level with the remote again.
		assertEquals(0, GitCommands.countBehind(folder));

		// Reset throws away a local edit and takes the remote's state.
		Files.writeString(Path.of(folder.value(), "users.js"), "changed locally\n");
		assertTrue(GitCommands.resetToRemote(folder).isSuccess());
		// The reset has replaced the local edit with the remote's content.
		assertEquals("db.users.find({})\n", Files.readString(Path.of(folder.value(), "users.js")));
	}

	@Test
	void syncWithoutARemoteAsksForOneAndAddRemoteSetsIt() throws Exception {
		Path local = dir.resolve("local");
		Files.createDirectories(local);
		// A repository with no remote configured.
		git(local, "init", "-q");
		RepoDirectory folder = new RepoDirectory(local.toString());

		CommandResult result = GitCommands.sync(folder);
		assertFalse(result.isSuccess());
		// The failure is marked retryable; the remote is then added with addRemote.
		assertTrue(result.isRetryable());

		Path remote = dir.resolve("remote.git");
		// A bare repository with no commits is enough as a remote address.
		git(dir, "init", "-q", "--bare", remote.toString());
		assertTrue(GitCommands.addRemote(folder, new RemoteUrl(remote.toString())).isSuccess());
		assertTrue(GitCommands.isRemoteConfigured(folder));
	}
}
